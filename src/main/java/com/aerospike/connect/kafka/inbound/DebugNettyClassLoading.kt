package com.aerospike.connect.kafka.inbound

import com.aerospike.client.async.NettyEventLoops
import io.netty.channel.Channel
import org.slf4j.LoggerFactory

/**
 * Shows at debug which class loaders loaded Netty and the client's Netty event loops, to check
 * the plugin's isolation in the worker.
 */
object DebugNettyClassLoading {
    private val log = LoggerFactory.getLogger(DebugNettyClassLoading::class.java)

    fun logStats() {
        if (log.isDebugEnabled) {
            log.debug("Netty loaded by {}", Channel::class.java.classLoader)
            log.debug("Aerospike Netty event loops loaded by {}", NettyEventLoops::class.java.classLoader)
        }
    }
}
