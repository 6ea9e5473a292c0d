package com.aerospike.connect.logging

/**
 * Log levels by logger name, e.g. `com.aerospike: DEBUG`.
 */
data class LoggingConfig(val levels: Map<String, String> = emptyMap())
