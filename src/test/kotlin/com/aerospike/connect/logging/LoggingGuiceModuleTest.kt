/*
 * Builds a LoggingGuiceModule from a config level and custom defaults, has the injector create a
 * LoggingConfigurator so its init applies them, then reads the levels back from logback.
 */
package com.aerospike.connect.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.google.inject.Guice
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

class LoggingGuiceModuleTest {
    @Test
    fun `config levels win over the custom defaults`() {
        val module = LoggingGuiceModule(
            LoggingConfig(mapOf("test.a" to "WARN")),
            mapOf("test.a" to "DEBUG", "test.b" to "ERROR"),
        )

        // Only creating the configurator sets the levels; without this call, neither logger
        // changes.
        Guice.createInjector(module).getInstance(LoggingConfigurator::class.java)

        // The config's WARN replaces the default DEBUG for "test.a", because the right-hand map
        // wins in the map plus. "test.b" has only a default, so it keeps ERROR.
        assertEquals(Level.WARN, (LoggerFactory.getLogger("test.a") as Logger).level)
        assertEquals(Level.ERROR, (LoggerFactory.getLogger("test.b") as Logger).level)
    }
}
