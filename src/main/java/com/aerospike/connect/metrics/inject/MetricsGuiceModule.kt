package com.aerospike.connect.metrics.inject

import com.codahale.metrics.MetricRegistry
import com.google.inject.AbstractModule
import com.google.inject.name.Names

/**
 * Binds the main metric registry and the ticker interval in seconds.
 */
class MetricsGuiceModule(private val tickerIntervalSeconds: Int) : AbstractModule() {
    override fun configure() {
        bind(MetricRegistry::class.java).toInstance(MetricRegistry())
        bindConstant().annotatedWith(Names.named("com.aerospike.connect.metrics.inject.TickerInterval"))
            .to(tickerIntervalSeconds)
    }
}
