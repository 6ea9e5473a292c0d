package com.aerospike.connect.kafka.inbound.config.parser

import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/**
 * Parses the YAML config; its keys are the kebab-case names of the config properties.
 */
object ConfigParser {
    private val mapper = YAMLMapper().registerKotlinModule()
        .setPropertyNamingStrategy(PropertyNamingStrategies.KEBAB_CASE)

    /**
     * No setting is a path, so the working directory is not read.
     */
    fun parse(configYaml: String, workingDirectory: String): KafkaInboundConfig =
        mapper.readValue(configYaml)
}
