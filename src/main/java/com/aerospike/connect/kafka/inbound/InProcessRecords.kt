/*
 * Tracks, per topic partition, the Kafka offsets of records whose write has begun but not ended.
 * One coroutine Mutex guards every read and change of the map, so concurrent writers can add and
 * remove safely. The lowest tracked offset per partition is what callers read.
 */
package com.aerospike.connect.kafka.inbound

import java.util.TreeSet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord

/**
 * Offsets of the records still being written, per topic partition.
 */
class InProcessRecords {
    private val mutex = Mutex()
    /**
     * A TreeSet keeps offsets sorted and unique: adding 5 twice stores it once, and a single
     * remove clears it.
     */
    private val offsets = mutableMapOf<TopicPartition, TreeSet<Long>>()

    suspend fun add(record: SinkRecord) = mutex.withLock {
        offsets.getOrPut(topicPartition(record)) { TreeSet() }.add(record.kafkaOffset())
    }

    suspend fun remove(record: SinkRecord) = mutex.withLock {
        // Removing from an unknown partition or an absent offset does nothing. Emptied sets stay
        // in the map, which is why getAllLowestOffsets filters them out.
        offsets[topicPartition(record)]?.remove(record.kafkaOffset())
    }

    /**
     * Returns -1 when no record of the partition is in process.
     */
    suspend fun getLowestOffset(topic: String, partition: Int): Long = mutex.withLock {
        // For tracked offsets {7, 9}, this returns 7.
        offsets[TopicPartition(topic, partition)]?.firstOrNull() ?: -1
    }

    suspend fun getAllLowestOffsets(): Map<TopicPartition, Long> = mutex.withLock {
        // For {t-0: {7, 9}, t-1: {}}, this returns {t-0: 7}.
        offsets.filterValues { it.isNotEmpty() }.mapValues { it.value.first() }
    }

    private fun topicPartition(record: SinkRecord) = TopicPartition(record.topic(), record.kafkaPartition())
}
