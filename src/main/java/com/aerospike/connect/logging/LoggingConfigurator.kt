package com.aerospike.connect.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory

/**
 * Sets logback's log levels on creation: first the custom defaults, then the config's levels,
 * which win.
 */
class LoggingConfigurator(
    loggingConfig: LoggingConfig,
    customDefaultLevels: Map<String, String>,
) {
    init {
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        (customDefaultLevels + loggingConfig.levels).forEach { (name, level) ->
            context.getLogger(name).level = Level.toLevel(level)
        }
    }
}
