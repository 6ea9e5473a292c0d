package com.aerospike.connect.metrics

import mu.KLogger

/**
 * Where the ticker logs a metric line, given as an slf4j format and its arguments.
 */
interface LoggerProxy {
    fun log(format: String, vararg args: Any?)
}

/**
 * Logs at info.
 */
class InfoLoggerProxy(private val logger: KLogger) : LoggerProxy {
    override fun log(format: String, vararg args: Any?) = logger.info(format, *args)
}

/**
 * Logs at error.
 */
class ErrorLoggerProxy(private val logger: KLogger) : LoggerProxy {
    override fun log(format: String, vararg args: Any?) = logger.error(format, *args)
}
