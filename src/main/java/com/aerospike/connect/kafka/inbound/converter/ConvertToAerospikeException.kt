package com.aerospike.connect.kafka.inbound.converter

/**
 * A Kafka record that cannot be converted to an Aerospike record.
 */
class ConvertToAerospikeException(message: String) : Exception(message)
