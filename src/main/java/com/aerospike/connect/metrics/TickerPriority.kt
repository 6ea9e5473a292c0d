package com.aerospike.connect.metrics

/**
 * The ticker group a metric is logged under, and its priority.
 */
data class TickerPriority(val group: String, val priority: Int)
