package com.aerospike.connect.kafka.inbound

/**
 * A converted record that cannot be written to Aerospike.
 */
class InvalidAerospikeRecordException(message: String) : Exception(message)
