/*
 * Kafka Connect sink task that writes every incoming record to Aerospike in coroutines on a
 * two-thread pool, so put returns before the writes finish. Each record is registered in
 * inProcessRecords before its coroutine starts and is removed when it is written or ignored as
 * invalid. A failed write is stored in putException and rethrown at the start of the next put,
 * with offsets rewound first when it is retriable. preCommit tells Connect to commit only up to
 * the lowest offset still in process and logs and resets per-topic counters. start must run before
 * put, because config and aerospikeWriter are lateinit.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.AerospikeException
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.inbound.aerospike.AerospikeRecord
import com.aerospike.connect.inbound.aerospike.AerospikeWriter
import com.aerospike.connect.inbound.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.inbound.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.kafka.inbound.config.InvalidRecordError
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.aerospike.connect.kafka.inbound.config.parser.ConfigParser
import com.aerospike.connect.kafka.inbound.converter.ConvertToAerospikeException
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import com.aerospike.connect.kafka.inbound.converter.ParsingException
import com.aerospike.connect.kafka.inbound.converter.RecordToAerospikeConverter

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.data.ConnectSchema
import org.apache.kafka.connect.errors.ConnectException
import org.apache.kafka.connect.errors.RetriableException
import org.apache.kafka.connect.sink.SinkRecord
import org.apache.kafka.connect.sink.SinkTask
import org.slf4j.LoggerFactory

class AerospikeSinkTask : SinkTask() {
    private lateinit var config: KafkaInboundConfig
    private lateinit var aerospikeWriter: AerospikeWriter
    /**
     * Holds records whose write has not finished; preCommit and the retriable rewind read their
     * lowest offsets per partition.
     */
    private val inProcessRecords = InProcessRecords()

    /**
     * Written by write coroutines on pool threads and read by put, so every access goes through
     * putExceptionMutex.
     */
    private var putException: Exception? = null
    private val putExceptionMutex = Mutex()
    /**
     * Per-topic success and error counts since the last preCommit that logged them, guarded by
     * putCountsMutex.
     */
    private val putCounts = mutableMapOf<String, Long>()
    private val putErrCounts = mutableMapOf<String, Long>()
    private val putCountsMutex = Mutex()

    /**
     * Every putRecord coroutine is dispatched here; stop closes the pool.
     */
    private val aerospikeWriteContext = Executors.newFixedThreadPool(2).asCoroutineDispatcher()

    companion object {
        private val log = LoggerFactory.getLogger(AerospikeSinkTask::class.java)
    }

    override fun start(props: Map<String, String>) {
        log.info("Aerospike sink task started")

        // A missing config yaml or working directory throws, so the task fails to start.
        val configYaml =
            TaskProps.getConfigYaml(props) ?: throw Exception("config yaml property missing in config props")

        val workingDirectory = TaskProps.getWorkingDirectory(props)
            ?: throw Exception("working directory property missing in config props")

        config = ConfigParser.parse(configYaml, workingDirectory)

        DebugNettyClassLoading.logStats()
        aerospikeWriter = createAerospikeWriter()
    }

    override fun stop() {
        try {
            // A close failure is only logged so that the dispatcher below is still closed.
            aerospikeWriter.close()
        } catch (e: Exception) {
            log.debug("failed to close Aerospike writer", e)
        }
        // Connect never starts a stopped task again, so its write threads end here.
        aerospikeWriteContext.close()
    }

    /**
     * runBlocking is needed only to take the mutex; the records of this batch are written later,
     * so any error they raise is thrown from a later put.
     */
    override fun put(records: Collection<SinkRecord>) = runBlocking {
        putExceptionMutex.withLock {
            putException?.let { ex ->
                putException = null

                // If it is a retriable exception, we need to reset the offset.
                // Rewind to the lowest offsets still in process so those records are redelivered.
                if (ex is RetriableException) {
                    // Records still in process at these offsets and after them are delivered
                    // again; for example, with offsets 5 and 7 still in process on a partition, it
                    // is rewound to 5.
                    val topicPartitionToOffsetMap = inProcessRecords.getAllLowestOffsets()
                    context.offset(topicPartitionToOffsetMap)
                }
                throw ex
            }
        }

        for (record in records) {
            // Adding before launching keeps the record tracked even if its coroutine finishes and
            // removes it at once; otherwise preCommit could commit past an unwritten record.
            inProcessRecords.add(record)
            CoroutineScope(aerospikeWriteContext).launch {
                putRecord(record)
            }
        }
    }

    private suspend fun putRecord(record: SinkRecord) {
        val topic = record.topic()!!
        val topicConfig = config.topics[topic] ?: run {
            // The record stays in process, and the next put fails the task.
            setPutException(ConnectException("unknown topic $topic, topic not configured"), false)
            return
        }

        // The try returns from the function on success, so only a thrown exception reaches the
        // code below, as the value of ex.
        val ex = try {
            val aerospikeRecord = convertToAerospike(record, topicConfig)
            putIntoAerospike(aerospikeRecord, topicConfig.aerospikeOperation)

            inProcessRecords.remove(record)
            incrementPutCount(topic)

            return
        } catch (ex: Exception) {
            ex
        }

        // Counted for every failure, including records later ignored.
        incrementPutErrCount(record.topic())

        when {
            // Aerospike errors other than Serialize are treated as retriable; Serialize is not an
            // invalid-record exception, so it falls to the last branch and fails the task.
            ex is AerospikeException && ex !is AerospikeException.Serialize ->
                setPutException(ex, true)

            invalidRecordException(ex) ->
                when (topicConfig.invalidRecordError) {
                    // The record stays in process, so preCommit does not commit past it before the
                    // next put fails the task.
                    InvalidRecordError.KILL_TASK ->
                        setPutException(ex, false)
                    InvalidRecordError.IGNORE -> {
                        log.error("failed to put record $record", ex)
                        // Removing the ignored record lets its partition's committed offset move
                        // past it.
                        inProcessRecords.remove(record)
                    }
                }

            else -> setPutException(ex, false)
        }
    }

    private fun invalidRecordException(ex: Exception) =
        ex is ConvertToAerospikeException ||
        ex is InvalidAerospikeRecordException ||
        ex is ParsingException

    /**
     * A non-retriable error always replaces the stored one, while a retriable one, wrapped in
     * RetriableException, fills only an empty slot; a retriable error followed by a non-retriable
     * one is thrown as the non-retriable one, with no rewind.
     */
    private suspend fun setPutException(exception: Exception, retriable: Boolean) {
        putExceptionMutex.withLock {
            if (!retriable) {
                putException = exception
            } else if (retriable && putException == null) {
                putException = RetriableException(exception)
            }
        }
    }

    private fun convertToAerospike(record: SinkRecord, topicConfig: KafkaTopicConfig): AerospikeRecord {
        // Do a schema validation first.
        try {
            if (record.keySchema() != null) {
                ConnectSchema.validateValue(record.keySchema(), record.key())
            }

            if (record.valueSchema() != null) {
                ConnectSchema.validateValue(record.valueSchema(), record.value())
            }
        } catch (e: Exception) {
            throw ParsingException(e)
        }

        val kafkaRecord = KafkaRecord.convert(record)
        return RecordToAerospikeConverter.convert(topicConfig.mapping, kafkaRecord)
    }

    private suspend fun putIntoAerospike(record: AerospikeRecord, operation: AerospikeOperationConfig) {
        when (operation) {
            is AerospikeWriteOperationConfig -> writeRecord(record, operation)
            is AerospikeDeleteOperationConfig -> deleteRecord(record, operation)
            else -> throw ConnectException("unknown operation type - ${operation::class.java}")
        }
    }

    private suspend fun deleteRecord(record: AerospikeRecord, op: AerospikeDeleteOperationConfig) {
        // A fresh policy is built on every call from the operation config.
        val policy = WritePolicy().apply {
            durableDelete = op.durableDelete
            maxRetries = op.maxRetries
            totalTimeout = op.totalTimeout
        }

        aerospikeWriter.delete(policy, record.key)
    }

    private suspend fun writeRecord(record: AerospikeRecord, op: AerospikeWriteOperationConfig) {
        // Thrown as an invalid-record exception, so the topic's invalidRecordError setting decides
        // between killing the task and dropping the record.
        if (record.bins.isEmpty()) {
            throw InvalidAerospikeRecordException("bins empty, cannot write record with no bins")
        }

        val policy = WritePolicy().apply {
            recordExistsAction = op.recordExistsAction
            sendKey = op.sendKey
            maxRetries = op.maxRetries
            totalTimeout = op.totalTimeout
        }

        // Expiration is set only when the record carries a ttl; otherwise the WritePolicy default
        // stays.
        record.ttl?.let {
            policy.expiration = it
        }

        aerospikeWriter.put(policy, record.key, *record.bins.toTypedArray())
    }

    override fun preCommit(currentOffsets: Map<TopicPartition, OffsetAndMetadata>):
        MutableMap<TopicPartition, OffsetAndMetadata> {

        // For example, with offsets 12 and 15 in process on a partition whose current offset is
        // 20, 12 is committed, so 12 and later offsets are read again after a restart.
        val offsets = currentOffsets.mapValues { (partition, metadata) ->
            // Get the lowest in-process offset for this topic partition
            val offset = runBlocking {
                inProcessRecords.getLowestOffset(partition.topic(), partition.partition())
            }

            // preCommit treats -1 as no record in process for the partition and keeps the offset
            // Connect passed in.
            if (offset == -1L) metadata
            else OffsetAndMetadata(offset, metadata.leaderEpoch(), metadata.metadata())
        }

        // Counts are logged and cleared only when INFO logging is on; a failure here is logged as
        // a warning and does not stop the commit.
        if (log.isInfoEnabled) {
            runBlocking {
                try {
                    logPutCounts()
                    clearPutCounts()
                } catch (e: Exception) {
                    log.warn("failed to log put counts: ${e.message}")
                }
            }
        }

        return offsets.toMutableMap()
    }

    private suspend fun incrementPutCount(topic: String) {
        putCountsMutex.withLock {
            // getOrDefault starts a topic at 0, so its first success stores 1.
            putCounts[topic] = putCounts.getOrDefault(topic, 0) + 1
        }
    }

    private suspend fun incrementPutErrCount(topic: String) {
        putCountsMutex.withLock {
            putErrCounts[topic] = putErrCounts.getOrDefault(topic, 0) + 1
        }
    }

    private suspend fun logPutCounts() {
        putCountsMutex.withLock {
            // Only topics with at least one success or error since the last clear are logged.
            putCounts.forEach { (topic, count) ->
                log.info("flushed $count records for topic $topic")
            }

            putErrCounts.forEach { (topic, count) ->
                log.info("$count errors for topic $topic")
            }
        }
    }

    private suspend fun clearPutCounts() {
        putCountsMutex.withLock {
            // Both maps are cleared together so the next preCommit logs only what happened after
            // this one.
            putCounts.clear()
            putErrCounts.clear()
        }
    }

    override fun version(): String {
        return AerospikeSinkConnector.getVersion()
    }

    /**
     * Builds an async Aerospike client from the configured policy and hosts and hands it, with the
     * policy's event loops, to the writer.
     */
    private fun createAerospikeWriter(): AerospikeWriter {
        val clientConfig = config.aerospikeClient
        val policy = clientConfig.getAsyncAerospikePolicy()
        val hosts = clientConfig.aerospikeHosts

        val client = com.aerospike.client.AerospikeClient(policy, *hosts.toTypedArray())
        val eventLoops = policy.eventLoops

        return AerospikeWriter(client, eventLoops, null)
    }
}
