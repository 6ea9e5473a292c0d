/*
 * An example of the feature-key, metrics and logging libraries, used as a caller would.
 * Run it with the README's example command.
 */
package example

import com.aerospike.connect.feature.FeatureKey
import com.aerospike.connect.feature.FeatureKeyException
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.metrics.counter
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.metrics.timer
import com.codahale.metrics.MetricRegistry
import com.google.inject.Guice
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Takes an optional feature-key file path as its first argument.
 */
fun main(args: Array<String>) {
    // MetricsGuiceModule binds a fresh MetricRegistry and a 1-second ticker interval; the logging
    // levels set ROOT to WARN and com.aerospike.connect to INFO.
    val injector = Guice.createInjector(
        MetricsGuiceModule(tickerIntervalSeconds = 1),
        LoggingGuiceModule(LoggingConfig(mapOf("ROOT" to "WARN", "com.aerospike.connect" to "INFO"))),
    )

    val metrics = injector.getInstance(MetricRegistry::class.java)
    metrics.counter("records-written", "writes", 0).inc(3)
    metrics.timer("write-latency", "writes", 1).update(2, TimeUnit.MILLISECONDS)
    metrics.counter("records-read", "reads", 0).inc()
    // ErrorRegistry is its own singleton registry, so this counter stays apart from the main
    // registry's metrics and is logged by the ticker at error level.
    injector.getInstance(ErrorRegistry::class.java).counter("write-errors", "writes", 0).inc()

    val ticker = injector.getInstance(Ticker::class.java)
    // Sleeping 1500 ms spans more than one 1-second ticker interval before the ticker is stopped.
    Thread.sleep(1500)
    ticker.stop()

    // Without an argument, example/features.conf is read relative to the working directory.
    val featureKeyFile = File(args.firstOrNull() ?: "example/features.conf")
    // A key that cannot be read, parsed or verified is reported rather than ending the program.
    try {
        val featureKey = FeatureKey(featureKeyFile)
        println("feature key ${featureKey.serialNumber} accepted")
    } catch (e: FeatureKeyException) {
        println("feature key refused: ${e.message}")
    }
}
