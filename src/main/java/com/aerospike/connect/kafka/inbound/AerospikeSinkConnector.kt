/*
 * Kafka Connect runs this connector in a fixed order: start parses the props against configDef,
 * reads the YAML file once and stores the props with its text and folder, then taskConfigs copies
 * that one map to each task. taskConfigs therefore needs start to have run first. Tasks never open
 * the file; they get its text and folder through the TaskProps keys.
 */
package com.aerospike.connect.kafka.inbound

import java.io.File
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.connect.connector.Task
import org.apache.kafka.connect.sink.SinkConnector
import org.slf4j.LoggerFactory

/**
 * The connector Kafka Connect loads: it reads the YAML config named by `config.file` and hands
 * its text to every task.
 */
class AerospikeSinkConnector : SinkConnector() {
    /**
     * Set only by start; calling taskConfigs before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var taskProps: Map<String, String>

    companion object {
        const val CONFIG_FILE = "config.file"
        private val log = LoggerFactory.getLogger(AerospikeSinkConnector::class.java)
        private val configDef = ConfigDef()
            .define(CONFIG_FILE, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "Path of the YAML config")

        // The version comes from the jar manifest's Implementation-Version, and is "unknown" when
        // the classes run without one, as from a build folder.
        fun getVersion(): String = AerospikeSinkConnector::class.java.`package`.implementationVersion ?: "unknown"
    }

    override fun start(props: Map<String, String>) {
        // parse throws ConfigException when config.file is absent, as the connector test checks.
        // absoluteFile makes the parent non-null even for a bare name: "sink.yml" in /srv gives
        // the parent /srv, not null.
        val configFile = File(configDef.parse(props)[CONFIG_FILE] as String).absoluteFile
        log.info("Aerospike sink connector started with {}", configFile)
        // The given props stay in the map, so the task still sees settings such as topics. On a
        // clash, the two added keys replace any same-named incoming prop.
        taskProps = props + mapOf(
            TaskProps.CONFIG_YAML to configFile.readText(),
            TaskProps.WORKING_DIRECTORY to configFile.parent,
        )
    }

    override fun taskClass(): Class<out Task> = AerospikeSinkTask::class.java

    /**
     * Each task gets the same map: maxTasks 2 yields two identical configs.
     */
    override fun taskConfigs(maxTasks: Int): List<Map<String, String>> = List(maxTasks) { taskProps }

    override fun stop() {
        log.info("Aerospike sink connector stopped")
    }

    override fun config(): ConfigDef = configDef

    override fun version(): String = getVersion()
}
