package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.Collections
import java.util.WeakHashMap

/**
 * Weak keys let a metric that is no longer referenced be collected along with its priority entry.
 * Synchronized, as metrics are registered on worker threads while the ticker thread reads them.
 */
private val metricPriorities: MutableMap<Metric, TickerPriority> =
    Collections.synchronizedMap(WeakHashMap<Metric, TickerPriority>())

var Metric.tickerPriority: TickerPriority
        get() {
            // Metrics never given a priority share one default group with priority 0.
            return metricPriorities[this] ?: TickerPriority("", 0)
        }
        set(value) {
            metricPriorities[this] = value
        }

fun MetricRegistry.histogram(name: String, tickerGroup: String, tickerPriority: Int): Histogram {
    // Returns the already registered metric when the name exists, so this call overwrites its
    // priority.
    val histogram = this.histogram(name)
    histogram.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return histogram
}

fun MetricRegistry.counter(name: String, tickerGroup: String, tickerPriority: Int): Counter {
    val counter = this.counter(name)
    counter.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return counter
}

fun MetricRegistry.timer(name: String, tickerGroup: String, tickerPriority: Int): Timer {
    val timer = this.timer(name)
    timer.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return timer
}
