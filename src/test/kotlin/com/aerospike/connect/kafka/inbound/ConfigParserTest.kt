/*
 * Parses the repository's sample YAML and checks each section: the host, each topic's mapping, its
 * invalid-record policy, and the operation subtype Jackson picks from "type". Kebab-case keys such
 * as aerospike-operation map to camelCase properties. A second test checks that leaving out the
 * required namespace fails with a message naming it.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.inbound.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.inbound.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.aerospike.config.RecordMappingConfig
import com.aerospike.connect.kafka.inbound.config.InvalidRecordError
import com.aerospike.connect.kafka.inbound.config.parser.ConfigParser
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigParserTest {
    @Test
    fun `the sample config parses`() {
        // The folder argument is passed but parse does not read it.
        val config = ConfigParser.parse(File("config/aerospike-sink.yml").readText(), "config")

        // The single seed host must come out as localhost on port 3000.
        assertEquals("localhost", config.aerospikeClient.aerospikeHosts.single().name)
        assertEquals(3000, config.aerospikeClient.aerospikeHosts.single().port)
        val users = config.topics.getValue("users")
        // Data-class equality compares namespace, set, key field and ttl field together.
        assertEquals(RecordMappingConfig("test", "users", "id", "ttl"), users.mapping)
        assertEquals(InvalidRecordError.IGNORE, users.invalidRecordError)
        val write = users.aerospikeOperation as AerospikeWriteOperationConfig
        assertEquals(RecordExistsAction.UPDATE, write.recordExistsAction)
        assertTrue(write.sendKey)
        val gone = config.topics.getValue("users-gone")
        // The omitted key and ttl fields must come back null. KILL_TASK is also KafkaTopicConfig's
        // default, so this check passes whether or not the YAML names it.
        assertEquals(RecordMappingConfig("test", "users"), gone.mapping)
        assertEquals(InvalidRecordError.KILL_TASK, gone.invalidRecordError)
        // Equality covers every field, so this passes only while the YAML leaves the delete's
        // maxRetries and totalTimeout at their WritePolicy defaults.
        assertEquals(AerospikeDeleteOperationConfig(durableDelete = false), gone.aerospikeOperation)
    }

    @Test
    fun `a mapping without namespace is refused naming it`() {
        // The mapping lacks namespace, a non-null constructor parameter with no default. A valid
        // delete operation keeps namespace the only fault.
        val yaml = """
            aerospike-client: {hosts: localhost:3000}
            topics:
              users:
                mapping: {set: users}
                aerospike-operation: {type: delete}
        """.trimIndent()

        val e = assertThrows<Exception> { ConfigParser.parse(yaml, ".") }
        // The message must name the missing property, not just report a failure.
        assertTrue(e.message!!.contains("namespace"), e.message)
    }
}
