/*
 * Turns a KafkaRecord, whose Structs are already plain maps, into an AerospikeRecord. The value
 * must be a map or null. The key comes from the configured key field, or else from the Kafka key.
 * The ttl is read only when a ttl field is configured. Every value entry becomes a bin, including
 * the key and ttl fields. Any record that breaks these rules raises ConvertToAerospikeException.
 */
package com.aerospike.connect.kafka.inbound.converter

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.connect.inbound.aerospike.AerospikeRecord
import com.aerospike.connect.inbound.aerospike.config.RecordMappingConfig

/**
 * Builds the Aerospike record of a Kafka record: its key, one bin per entry of the value map and
 * its ttl.
 */
object RecordToAerospikeConverter {
    fun convert(mapping: RecordMappingConfig, kafkaRecord: KafkaRecord): AerospikeRecord {
        val value = kafkaRecord.value
        if (value != null && value !is Map<*, *>) {
            throw ConvertToAerospikeException("record value is not a map but ${value::class.java.name}")
        }
        // A null value counts as an empty map, so a key-only record, such as a delete's, converts
        // with no bins.
        val fields = (value as Map<*, *>?).orEmpty()

        // Once a key field is configured, the Kafka key is never used as a fallback: a value
        // without that field fails at the null branch.
        val keyValue = if (mapping.keyField != null) fields[mapping.keyField] else kafkaRecord.key
        // Integral keys widen to Long, so Int 7 and Long 7 give the same key. Other numbers, such
        // as 1.5, reach the else branch and are refused.
        val key = when (keyValue) {
            is String -> Key(mapping.namespace, mapping.set, keyValue)
            is Long, is Int, is Short, is Byte -> Key(mapping.namespace, mapping.set, (keyValue as Number).toLong())
            is ByteArray -> Key(mapping.namespace, mapping.set, keyValue)
            null -> throw ConvertToAerospikeException("record key missing, key field ${mapping.keyField}")
            else -> throw ConvertToAerospikeException("unsupported key type ${keyValue::class.java.name}")
        }

        // The ttl is null when no ttl field is configured or the field is absent. Any Number is
        // narrowed by toInt: 3600L becomes 3600 and 60.9 becomes 60. Text such as "60" is refused.
        val ttl = mapping.ttlField?.let { ttlField ->
            fields[ttlField]?.let {
                (it as? Number ?: throw ConvertToAerospikeException("ttl field $ttlField is not a number")).toInt()
            }
        }

        // Map keys are turned into bin names by toString. Value.get chooses the Aerospike value
        // type from each value's runtime type.
        val bins = fields.map { (name, binValue) -> Bin(name.toString(), Value.get(binValue)) }
        return AerospikeRecord(key, bins, ttl)
    }
}
