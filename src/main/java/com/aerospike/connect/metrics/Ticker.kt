/*
 * Periodically writes the metrics of a registry to the log, on its own single-thread coroutine
 * dispatcher. Construction starts a coroutine that waits on a ticker channel firing once per
 * configured interval. On each tick, if info logging is on, reportMetrics runs over the main
 * registry with the info logger, then over whatever ErrorRegistry.report hands it with the error
 * logger. reportMetrics buckets metrics by the group in their ticker priority, orders groups and
 * then metric names alphabetically, and passes each metric to a per-type formatter. Calling stop
 * cancels the channel and closes the dispatcher, ending the loop.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging

@Singleton
class Ticker @Inject constructor(
    private val metricRegistry: MetricRegistry,
    private val errorRegistry: ErrorRegistry,
    @Named("com.aerospike.connect.metrics.inject.TickerInterval")
    private val tickerIntervalSeconds: Int
) {
    /**
     * The units fix the output scale: rates stay per second, and timer durations, held in
     * nanoseconds, are shown in milliseconds.
     */
    companion object {
        val log: KLogger = KotlinLogging.logger {}
        private val infoLogger = InfoLoggerProxy(log)
        internal val errorLogger = ErrorLoggerProxy(log)
        private val rateUnit = TimeUnit.SECONDS
        private val durationUnit = TimeUnit.MILLISECONDS
        /**
         * SECONDS.toSeconds(1) is 1, so convertRate leaves per-second rates unchanged.
         */
        private val rateFactor: Long = rateUnit.toSeconds(1)
        /**
         * MILLISECONDS.toNanos(1) is 1,000,000, the divisor that turns nanosecond durations into
         * milliseconds.
         */
        private val durationFactor: Long = durationUnit.toNanos(1)
    }

    /**
     * With one thread, ticks are reported in sequence and never overlap.
     */
    private val executor: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * The interval is in seconds and is scaled to the milliseconds the ticker expects; 10 gives a
     * tick every 10000 ms.
     */
    private val tickerChannel: ReceiveChannel<Unit> = ticker((tickerIntervalSeconds * 1000).toLong())

    /**
     * Reporting starts as soon as the singleton is constructed; an exception escaping report is
     * logged and the coroutine ends.
     */
    init {
        // report on coroutine
        CoroutineScope(executor).launch {
            try {
                report()
            } catch (e: Exception) {
                log.error(e) { "Error reporting metrics" }
            }
        }
    }

    /**
     * Cancelling the channel ends the for loop in report.
     */
    fun stop() {
        tickerChannel.cancel()
        // Ends the report thread once the loop is done, so it no longer keeps the JVM alive.
        executor.close()
    }

    internal suspend fun report() {
        for (event in tickerChannel) {
            // When info is off, nothing is reported that tick, including the error registry
            // output.
            if (!log.isInfoEnabled) {
                continue
            }

            // A failing tick is logged and the next tick reports again.
            try {
                reportMetrics(
                    registry = metricRegistry,
                    logger = infoLogger
                )
                // Whatever registry ErrorRegistry.report passes to the lambda is formatted the
                // same way, but through the error logger.
                errorRegistry.report { registry ->
                    reportMetrics(
                        registry = registry,
                        logger = errorLogger
                    )
                }
            } catch (e: Exception) {
                log.error(e) { "Error reporting metrics" }
            }
        }
    }

    internal fun reportMetrics(
        registry: MetricRegistry,
        logger: LoggerProxy
    ) {
        // Keyed by ticker group; each list holds name and metric pairs from all five metric kinds.
        val groupSortedMetrics = mutableMapOf<String, MutableList<Pair<String, Metric>>>()
        putMetrics(registry.gauges, groupSortedMetrics)
        putMetrics(registry.counters, groupSortedMetrics)
        putMetrics(registry.histograms, groupSortedMetrics)
        putMetrics(registry.meters, groupSortedMetrics)
        putMetrics(registry.timers, groupSortedMetrics)

        // log metrics group by group, in group name order
        val sortedGroups = groupSortedMetrics.toSortedMap()
        // toSortedMap orders groups by name; the priority number plays no part in ordering here.
        sortedGroups.forEach { (_, entries) ->
            // sort the group metrics by name
            entries.sortWith(compareBy { it.first })
            // Metrics that are none of the five kinds are skipped without output.
            entries.forEach { (name, metric) ->
                when (metric) {
                    is Timer -> logTimer(name, metric, logger)
                    is Meter -> logMeter(name, metric, logger)
                    is Histogram -> logHistogram(name, metric, logger)
                    is Counter -> logCounter(name, metric, logger)
                    is Gauge<*> -> logGauge(name, metric, logger)
                }
            }
        }
    }

    private fun putMetrics(
        metrics: Map<String, Metric>,
        aggregate: MutableMap<String, MutableList<Pair<String, Metric>>>
    ) {
        // Metrics with no priority assigned fall into the default group returned by the
        // tickerPriority getter.
        metrics.forEach { (name, metric) ->
            aggregate.merge(metric.tickerPriority.group, mutableListOf(Pair(name, metric))) { oldVal, newVal ->
                oldVal.addAll(newVal)
                // Returning the old list keeps one growing list per group; newVal is a fresh
                // single-entry list.
                oldVal
            }
        }
    }

    private fun logTimer(
        name: String,
        timer: Timer,
        logger: LoggerProxy
    ) {
        // Taking one snapshot means all duration statistics come from the same sample set.
        val duration: Snapshot = timer.snapshot

        logger.log(
            "{}: count={}",
            name,
            timer.count
        )

        logger.log(
            "{}: rate(per second) mean={}, m1={}, m5={}, m15={}",
            name,
            convertRate(timer.meanRate),
            convertRate(timer.oneMinuteRate),
            convertRate(timer.fiveMinuteRate),
            convertRate(timer.fifteenMinuteRate)
        )

        // Snapshot values are nanoseconds; for example, a max of 2,500,000 is logged as 2.5.
        logger.log(
            "{}: duration(ms) min={}, max={}, mean={}, stddev={}, median={}, p75={}, p95={}, p98={}, p99={}, p999={}",
            name,
            convertDuration(duration.min.toDouble()),
            convertDuration(duration.max.toDouble()),
            convertDuration(duration.mean),
            convertDuration(duration.stdDev),
            convertDuration(duration.median),
            convertDuration(duration.get75thPercentile()),
            convertDuration(duration.get95thPercentile()),
            convertDuration(duration.get98thPercentile()),
            convertDuration(duration.get99thPercentile()),
            convertDuration(duration.get999thPercentile())
        )
    }

    private fun logMeter(
        name: String,
        meter: Meter,
        logger: LoggerProxy
    ) {
        logger.log(
            "{}: count={}",
            name,
            meter.count
        )

        logger.log(
            "{}: rate(per second) mean={}, m1={}, m5={}, m15={}",
            name,
            convertRate(meter.meanRate),
            convertRate(meter.oneMinuteRate),
            convertRate(meter.fiveMinuteRate),
            convertRate(meter.fifteenMinuteRate)
        )
    }

    private fun logHistogram(
        name: String,
        histogram: Histogram,
        logger: LoggerProxy
    ) {
        // Unlike timer values, histogram values are logged raw with no unit conversion.
        val snapshot: Snapshot = histogram.snapshot

        logger.log(
            "{}: count={}, min={}, max={}, mean={}, stddev={}, median={}, p75={}, p95={}, p98={}, p99={}, p999={}",
            name,
            histogram.count,
            snapshot.min,
            snapshot.max,
            snapshot.mean,
            snapshot.stdDev,
            snapshot.median,
            snapshot.get75thPercentile(),
            snapshot.get95thPercentile(),
            snapshot.get98thPercentile(),
            snapshot.get99thPercentile(),
            snapshot.get999thPercentile()
        )
    }

    private fun logCounter(
        name: String,
        counter: Counter,
        logger: LoggerProxy
    ) {
        logger.log(
            "{}: count={}",
            name,
            counter.count
        )
    }

    private fun logGauge(
        name: String,
        gauge: Gauge<*>,
        logger: LoggerProxy
    ) {
        logger.log(
            "{}: value={}",
            name,
            gauge.value
        )
    }

    /**
     * For example, 750000.0 ns divided by 1,000,000 gives 0.75 ms.
     */
    private fun convertDuration(duration: Double): Double {
        return duration / durationFactor
    }

    /**
     * With a rateFactor of 1, a rate of 3.2 events per second stays 3.2.
     */
    private fun convertRate(rate: Double): Double {
        return rate * rateFactor
    }
}
