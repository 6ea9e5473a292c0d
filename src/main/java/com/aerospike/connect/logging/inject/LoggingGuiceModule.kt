/*
 * Guice module that builds one LoggingConfigurator from the given config and default levels and
 * binds it as a fixed instance.
 */
package com.aerospike.connect.logging.inject

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.google.inject.AbstractModule

class LoggingGuiceModule(
    private val loggingConfig: LoggingConfig,
    private val customDefaultLevels: Map<String, String> = emptyMap()
) : AbstractModule() {
    override fun configure() {
        val configurator = LoggingConfigurator(
            loggingConfig,
            customDefaultLevels
        )
        // Every injection receives this same instance.
        bind(LoggingConfigurator::class.java).toInstance(configurator)
    }
}
