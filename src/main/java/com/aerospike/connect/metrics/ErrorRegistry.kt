package com.aerospike.connect.metrics

import com.codahale.metrics.MetricRegistry
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The one registry of error metrics, which the ticker logs at error level.
 */
@Singleton
class ErrorRegistry @Inject constructor() : MetricRegistry() {
    fun report(block: (MetricRegistry) -> Unit) = block(this)
}
