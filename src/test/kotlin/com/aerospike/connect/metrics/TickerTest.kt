/*
 * The first test calls reportMetrics directly on a separate registry and records the first
 * argument of each logged line. The expected order is the ungrouped "c", then the group "reads",
 * then "writes", with metric names sorted inside a group; the timer "a" gives three lines. The
 * second test checks that a failing gauge read does not stop later reports, and that stop ends the
 * thread that did them.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Gauge
import com.codahale.metrics.MetricRegistry
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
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
        // This ticker's own registries are empty and separate from the one reported here. Its
        // 3600-second interval keeps scheduled reports far apart.
        val ticker = Ticker(MetricRegistry(), ErrorRegistry(), 3600)

        ticker.reportMetrics(registry, object : LoggerProxy {
            override fun log(format: String, vararg args: Any?) {
                // The first argument of each line is taken as the metric name.
                logged.add(args[0])
            }
        })
        ticker.stop()

        assertEquals(listOf("c", "y", "a", "a", "a", "b"), logged)
    }

    @Test
    fun `reporting goes on after a failing tick, and stop ends the report thread`() {
        val registry = MetricRegistry()
        val reads = ConcurrentLinkedQueue<Thread>()
        // Each read of the gauge records the calling thread, and the first read throws.
        registry.register("flaky", Gauge {
            reads.add(Thread.currentThread())
            if (reads.size == 1) throw IllegalStateException("first read fails")
            reads.size
        })
        val ticker = Ticker(registry, ErrorRegistry(), 1)

        val end = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for a second read after the failed first one.
        while (reads.size < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
        ticker.stop()

        assertTrue(reads.size >= 2, "no report after the failing one")
        // The thread that read the gauge must end within 5 s of stop.
        reads.first().join(5_000)
        assertFalse(reads.first().isAlive)
    }
}
