package com.aerospike.connect.kafka.inbound

/**
 * Names of the props the connector adds to each task's config.
 */
object TaskProps {
    const val CONFIG_YAML = "aerospike.config.yaml"
    const val WORKING_DIRECTORY = "aerospike.working.directory"

    fun getConfigYaml(props: Map<String, String>): String? = props[CONFIG_YAML]

    fun getWorkingDirectory(props: Map<String, String>): String? = props[WORKING_DIRECTORY]
}
