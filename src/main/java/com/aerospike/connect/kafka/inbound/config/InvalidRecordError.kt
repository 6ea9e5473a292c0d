package com.aerospike.connect.kafka.inbound.config

/**
 * What the task does with a record that cannot be converted or written.
 */
enum class InvalidRecordError {
    /** Fails the next put and keeps the record's offset. */
    KILL_TASK,
    /** Logs the record and lets the offset move past it. */
    IGNORE,
}
