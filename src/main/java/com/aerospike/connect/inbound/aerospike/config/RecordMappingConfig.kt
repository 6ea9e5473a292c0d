package com.aerospike.connect.inbound.aerospike.config

/**
 * Where a record goes: the Aerospike namespace and set, the value field holding the key (the
 * Kafka record key when absent) and the value field holding the ttl in seconds.
 */
data class RecordMappingConfig(
    val namespace: String,
    val set: String? = null,
    val keyField: String? = null,
    val ttlField: String? = null,
)
