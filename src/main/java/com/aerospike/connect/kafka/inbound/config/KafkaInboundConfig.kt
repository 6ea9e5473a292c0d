package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.inbound.aerospike.config.AerospikeClientConfig

/**
 * The whole YAML config: the Aerospike client and the config of each topic by name.
 */
data class KafkaInboundConfig(
    val aerospikeClient: AerospikeClientConfig,
    val topics: Map<String, KafkaTopicConfig>,
)
