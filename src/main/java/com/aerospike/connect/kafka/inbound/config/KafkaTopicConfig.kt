package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.inbound.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.aerospike.config.RecordMappingConfig

/**
 * How the records of one topic map to Aerospike and which operation they become.
 */
data class KafkaTopicConfig(
    val mapping: RecordMappingConfig,
    val aerospikeOperation: AerospikeOperationConfig,
    val invalidRecordError: InvalidRecordError = InvalidRecordError.KILL_TASK,
)
