/*
 * Adds offsets out of order across two partitions of topic "t", then removes some. Checks the
 * lowest pending offset per partition, -1 for the emptied partition, and that getAllLowestOffsets
 * leaves that partition out.
 */
package com.aerospike.connect.kafka.inbound

import kotlinx.coroutines.runBlocking
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InProcessRecordsTest {
    /**
     * Only topic, partition and offset matter here; key, value and schemas are null.
     */
    private fun record(partition: Int, offset: Long) = SinkRecord("t", partition, null, null, null, null, offset)

    @Test
    fun `the lowest offset still in process per partition, -1 when none`() = runBlocking {
        val records = InProcessRecords()
        // Offsets 7, 5 and 9 arrive unsorted, and the TreeSet orders them.
        listOf(record(0, 7), record(0, 5), record(0, 9), record(1, 3)).forEach { records.add(it) }
        records.remove(record(0, 5))
        records.remove(record(1, 3))

        // With 5 removed, 7 is the lowest left in partition 0.
        assertEquals(7L, records.getLowestOffset("t", 0))
        assertEquals(-1L, records.getLowestOffset("t", 1))
        // Partition 1 is left with an empty set, which is filtered out.
        assertEquals(mapOf(TopicPartition("t", 0) to 7L), records.getAllLowestOffsets())
    }
}
