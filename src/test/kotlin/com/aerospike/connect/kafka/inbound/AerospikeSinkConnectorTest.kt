/*
 * Drives the connector the way the worker does, using the repository's config/aerospike-sink.yml
 * resolved from the test run's working directory. Each task must get the incoming props plus the
 * YAML text and the absolute folder. start must fail when config.file is missing.
 */
package com.aerospike.connect.kafka.inbound

import java.io.File
import org.apache.kafka.common.config.ConfigException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AerospikeSinkConnectorTest {
    @Test
    fun `each task gets the YAML text and its folder`() {
        val connector = AerospikeSinkConnector()
        connector.start(mapOf("config.file" to "config/aerospike-sink.yml", "topics" to "users"))

        // Asking for two tasks must give exactly two configs, each with the same content.
        val configs = connector.taskConfigs(2)

        assertEquals(2, configs.size)
        configs.forEach {
            assertEquals("users", it["topics"])
            assertEquals(File("config/aerospike-sink.yml").readText(), TaskProps.getConfigYaml(it))
            // The setting is relative, but the folder comes back absolute because start resolves
            // it with absoluteFile.
            assertEquals(File("config").absolutePath, TaskProps.getWorkingDirectory(it))
        }
    }

    @Test
    fun `a missing config file setting is refused`() {
        assertThrows<ConfigException> { AerospikeSinkConnector().start(mapOf("topics" to "users")) }
    }
}
