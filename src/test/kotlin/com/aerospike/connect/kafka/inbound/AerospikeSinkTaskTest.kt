/*
 * Runs AerospikeSinkTask through initialize, start, put, preCommit and stop as a worker would,
 * against an AerospikeServerStub on its own port. Writes finish on other threads, so checks poll
 * with eventually. A failure from a write is expected to surface on a later put, which
 * nextPutFailure drives with empty batches. preCommit shows how far offsets may advance, and
 * RecordingContext captures the offsets the task rewinds to.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.Key
import com.aerospike.connect.kafka.inbound.converter.ConvertToAerospikeException
import java.io.File
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.SchemaBuilder
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.errors.ConnectException
import org.apache.kafka.connect.errors.RetriableException
import org.apache.kafka.connect.sink.SinkRecord
import org.apache.kafka.connect.sink.SinkTaskContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.AerospikeServerStub

/**
 * Drives the task as Kafka Connect does, against the Aerospike stand-in.
 */
class AerospikeSinkTaskTest {
    /**
     * Holds the port-rewritten copy of the sample YAML, so the sample file itself stays unchanged.
     */
    @TempDir
    lateinit var dir: File

    /**
     * JUnit 5 makes a new test instance per method by default, so each test gets its own server,
     * context and task.
     */
    private val server = AerospikeServerStub()
    private val context = RecordingContext()
    private val task = AerospikeSinkTask()
    /**
     * Per ConfigParserTest, "users" writes with IGNORE and "users-gone" deletes with KILL_TASK,
     * both into namespace test and set users.
     */
    private val users = TopicPartition("users", 0)
    private val usersGone = TopicPartition("users-gone", 0)

    private fun start() {
        // The rewrite only works while the sample's text contains "localhost:3000"; otherwise the
        // task connects to port 3000 rather than to the server.
        val yaml = File("config/aerospike-sink.yml").readText().replace("localhost:3000", "localhost:${server.port}")
        val connector = AerospikeSinkConnector()
        connector.start(mapOf("config.file" to File(dir, "sink.yml").apply { writeText(yaml) }.path))
        // initialize comes before start, as in Kafka Connect, so the task holds the context before
        // its first put.
        task.initialize(context)
        task.start(connector.taskConfigs(1).single())
    }

    @AfterEach
    fun stop() {
        // The first test already calls stop, so stop runs twice there and must not throw the
        // second time. The task stops before the server closes.
        task.stop()
        server.close()
    }

    /**
     * Returns null while the record is absent. The digest is built from the same namespace, set
     * and string key the sample mapping produces.
     */
    private fun stored(id: String) = server.record("test", "users", Key("test", "users", id).digest)

    private fun record(topic: String, key: Any?, value: Any?, offset: Long, schema: Schema? = null) =
        SinkRecord(topic, 0, null, key, schema, value, offset)

    /**
     * Passes the offset the worker would commit and returns the offset the task allows. Tests
     * expect the given offset back once every record below it is finished, and 7 instead of 8
     * after the KILL_TASK failure at 7.
     */
    private fun committed(partition: TopicPartition, offset: Long) =
        task.preCommit(mapOf(partition to OffsetAndMetadata(offset))).getValue(partition).offset()

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(20)
        }
    }

    private fun nextPutFailure(): Throwable {
        var failure: Throwable? = null
        eventually {
            // An empty put writes nothing, so any exception it throws was kept from an earlier
            // record.
            failure = runCatching { task.put(emptyList()) }.exceptionOrNull()
            failure != null
        }
        return failure!!
    }

    @Test
    fun `map and struct values are written with their bins and ttl, and stop ends the write threads`() {
        // A snapshot of the existing threads, so the final check counts only threads created after
        // start.
        val threadsBefore = Thread.getAllStackTraces().keys
        start()
        val schema = SchemaBuilder.struct().field("id", Schema.STRING_SCHEMA).field("age", Schema.INT64_SCHEMA).build()

        // A map value and a Struct value with its schema; the mapping takes the key from each
        // value's "id" field.
        task.put(listOf(
            record("users", null, mapOf("id" to "u1", "name" to "Ann", "ttl" to 3600L), 0),
            record("users", null, Struct(schema).put("id", "u2").put("age", 40L), 1, schema),
        ))

        eventually { stored("u1") != null && stored("u2") != null }
        // The ttl field stays a bin as well as setting the ttl.
        assertEquals(mapOf("id" to "u1", "name" to "Ann", "ttl" to 3600L), stored("u1")!!.bins)
        // The Long 3600L arrives as the Int ttl 3600.
        assertEquals(3600, stored("u1")!!.ttl)
        assertEquals(mapOf("id" to "u2", "age" to 40L), stored("u2")!!.bins)
        // Offsets 0 and 1 are both finished, so a commit of 2 is allowed.
        eventually { committed(users, 2) == 2L }
        task.stop()
        // "pool-" is the thread-name prefix of the default thread factory in Executors. No such
        // thread created during the test may survive stop.
        eventually { Thread.getAllStackTraces().keys.none { it !in threadsBefore && it.name.startsWith("pool-") } }
    }

    @Test
    fun `a delete removes the record, and a missing key is no error`() {
        start()
        // u3 is written first so the delete has a record to remove.
        task.put(listOf(record("users", null, mapOf("id" to "u3"), 0)))
        eventually { stored("u3") != null }

        // "users-gone" has no key field, so the Kafka keys "u3" and "nobody" are the record keys.
        // The values are null, which converts to no bins. Deleting the absent "nobody" must not
        // fail.
        task.put(listOf(record("users-gone", "u3", null, 0), record("users-gone", "nobody", null, 1)))

        eventually { stored("u3") == null && committed(usersGone, 2) == 2L }
        // This must not throw, which shows the missing-record delete stored no failure.
        task.put(emptyList())
    }

    @Test
    fun `an invalid record is skipped on IGNORE and kills the task on KILL_TASK`() {
        start()
        // The value has no "id", so conversion fails. On IGNORE, offset 5 counts as done and the
        // commit may move to 6.
        task.put(listOf(record("users", null, mapOf("name" to "no id"), 5)))
        eventually { committed(users, 6) == 6L }
        task.put(emptyList())

        // With no key field, a null Kafka key fails conversion as "record key missing". This topic
        // uses KILL_TASK.
        task.put(listOf(record("users-gone", null, null, 7)))

        // The conversion exception surfaces as it is, not wrapped.
        assertTrue(nextPutFailure() is ConvertToAerospikeException)
        // The commit stays at the failed record's offset 7 rather than moving to 8.
        assertEquals(7L, committed(usersGone, 8))
    }

    @Test
    fun `a record from a topic missing in the YAML fails the task`() {
        start()
        // "orders" has no entry in the YAML, so the task must fail with a ConnectException instead
        // of skipping the record.
        task.put(listOf(record("orders", null, mapOf("id" to "o1"), 0)))

        assertTrue(nextPutFailure() is ConnectException)
    }

    @Test
    fun `an Aerospike failure rewinds the offsets and throws a retriable exception`() {
        start()
        // Closing the server before the put makes the write fail at Aerospike.
        server.close()
        task.put(listOf(record("users", null, mapOf("id" to "u4"), 3)))

        assertTrue(nextPutFailure() is RetriableException)
        // The task rewinds "users" to the failed record's offset 3, so the worker delivers it
        // again.
        assertEquals(mapOf(users to 3L), context.offsets)
    }

    @Test
    fun `start refuses props without the YAML`() {
        // Props with only the working directory and no YAML text must make start throw; the
        // exception type is not checked.
        assertThrows<Exception> { task.start(mapOf(TaskProps.WORKING_DIRECTORY to ".")) }
    }

    /**
     * Records the offsets the task rewinds to.
     */
    class RecordingContext : SinkTaskContext {
        /**
         * Filled by both offset overloads; a later offset for the same partition replaces the
         * earlier one.
         */
        val offsets = mutableMapOf<TopicPartition, Long>()
        override fun configs() = emptyMap<String, String>()
        override fun offset(offsets: Map<TopicPartition, Long>) = this.offsets.putAll(offsets)
        override fun offset(tp: TopicPartition, offset: Long) = offsets.set(tp, offset)
        override fun timeout(timeoutMs: Long) = Unit
        override fun assignment() = emptySet<TopicPartition>()
        override fun pause(vararg partitions: TopicPartition) = Unit
        override fun resume(vararg partitions: TopicPartition) = Unit
        override fun requestCommit() = Unit
        /**
         * Throws, so a test fails loudly if the task asks for plugin metrics.
         */
        override fun pluginMetrics() = throw UnsupportedOperationException()
    }
}
