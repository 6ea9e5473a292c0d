package com.aerospike.connect.kafka.inbound.converter

/**
 * A Kafka record that does not match its schema.
 */
class ParsingException(cause: Throwable) : Exception(cause)
