package com.aerospike.connect.inbound.aerospike.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

private val defaultPolicy = WritePolicy()

/**
 * The operation a topic's records become, chosen by `type`.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(AerospikeWriteOperationConfig::class, name = "write"),
    JsonSubTypes.Type(AerospikeDeleteOperationConfig::class, name = "delete"),
)
interface AerospikeOperationConfig

/**
 * Writes the record's bins; defaults as the client's [WritePolicy].
 */
data class AerospikeWriteOperationConfig(
    val recordExistsAction: RecordExistsAction = defaultPolicy.recordExistsAction,
    val sendKey: Boolean = defaultPolicy.sendKey,
    val maxRetries: Int = defaultPolicy.maxRetries,
    val totalTimeout: Int = defaultPolicy.totalTimeout,
) : AerospikeOperationConfig

/**
 * Deletes the record by key; defaults as the client's [WritePolicy].
 */
data class AerospikeDeleteOperationConfig(
    val durableDelete: Boolean = defaultPolicy.durableDelete,
    val maxRetries: Int = defaultPolicy.maxRetries,
    val totalTimeout: Int = defaultPolicy.totalTimeout,
) : AerospikeOperationConfig
