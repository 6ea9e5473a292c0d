package com.aerospike.connect.kafka.inbound.converter

import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.sink.SinkRecord

/**
 * A Kafka record's key and value, with every Struct in them turned into a Map of its fields.
 */
data class KafkaRecord(val key: Any?, val value: Any?) {
    companion object {
        fun convert(record: SinkRecord) = KafkaRecord(plain(record.key()), plain(record.value()))

        private fun plain(data: Any?): Any? = when (data) {
            is Struct -> data.schema().fields().associate { it.name() to plain(data.get(it)) }
            is Map<*, *> -> data.entries.associate { plain(it.key) to plain(it.value) }
            is List<*> -> data.map { plain(it) }
            else -> data
        }
    }
}
