package com.aerospike.connect.metrics

import com.codahale.metrics.MetricRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TickerTest {
    @Test
    fun `metrics are logged by group name, then by metric name`() {
        val registry = MetricRegistry()
        registry.counter("b", "writes", 0).inc()
        registry.timer("a", "writes", 1)
        registry.counter("y", "reads", 0)
        registry.counter("c")
        val logged = mutableListOf<Any?>()
        val ticker = Ticker(MetricRegistry(), ErrorRegistry(), 3600)

        ticker.reportMetrics(registry, object : LoggerProxy {
            override fun log(format: String, vararg args: Any?) {
                logged.add(args[0])
            }
        })
        ticker.stop()

        assertEquals(listOf("c", "y", "a", "a", "a", "b"), logged)
    }
}
