/*
 * Sends a Struct through KafkaRecord.convert and then the converter, so flattening and conversion
 * are checked together. Also checks the fallback to the Kafka key when no key field is set, and
 * that a missing key field is refused.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.Value
import com.aerospike.connect.inbound.aerospike.config.RecordMappingConfig
import com.aerospike.connect.kafka.inbound.converter.ConvertToAerospikeException
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import com.aerospike.connect.kafka.inbound.converter.RecordToAerospikeConverter
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.SchemaBuilder
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.sink.SinkRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RecordToAerospikeConverterTest {
    /**
     * Shared by the first and third tests: the key comes from "id" and the ttl from "ttl".
     */
    private val mapping = RecordMappingConfig("test", "users", keyField = "id", ttlField = "ttl")

    @Test
    fun `a struct value becomes bins, key and ttl from its fields`() {
        val schema = SchemaBuilder.struct().field("id", Schema.STRING_SCHEMA)
            .field("age", Schema.INT64_SCHEMA).field("ttl", Schema.INT32_SCHEMA).build()
        val value = Struct(schema).put("id", "u1").put("age", 31L).put("ttl", 60)
        // The Kafka key "ignored" must go unused, since the mapping names a key field.
        val kafkaRecord = KafkaRecord.convert(SinkRecord("users", 0, null, "ignored", schema, value, 0))

        val record = RecordToAerospikeConverter.convert(mapping, kafkaRecord)

        // The key is built from the "id" field value "u1".
        assertEquals(Value.get("u1"), record.key.userKey)
        // Bins follow the schema's field order because the associate in KafkaRecord builds an
        // insertion-ordered map. The id and ttl fields are bins too.
        assertEquals(listOf("id" to "u1", "age" to 31L, "ttl" to 60), record.bins.map { it.name to it.value.getObject() })
        assertEquals(60, record.ttl)
    }

    @Test
    fun `without a key field the record key is the key`() {
        // With no key field and no set, the Kafka key 7 is the key. A null value gives no bins.
        val record = RecordToAerospikeConverter.convert(RecordMappingConfig("test"), KafkaRecord(7, null))

        // The Int 7 is widened to a Long key.
        assertEquals(Value.get(7L), record.key.userKey)
        assertEquals(emptyList<Any>(), record.bins)
    }

    @Test
    fun `a missing key is refused`() {
        assertThrows<ConvertToAerospikeException> {
            // The value has no "id", and the Kafka key "k" is not used instead.
            RecordToAerospikeConverter.convert(mapping, KafkaRecord("k", mapOf("name" to "Ann")))
        }
    }
}
