package com.aerospike.connect.inbound.aerospike.config

import com.aerospike.client.Host
import com.aerospike.client.async.NettyEventLoops
import com.aerospike.client.policy.ClientPolicy
import io.netty.channel.nio.NioEventLoopGroup

/**
 * The Aerospike cluster to write to, its seed hosts as `host:port` text.
 */
data class AerospikeClientConfig(val hosts: String) {
    val aerospikeHosts: List<Host>
        get() = Host.parseHosts(hosts, 3000).toList()

    /**
     * A client policy with Netty NIO event loops for the client's async commands.
     */
    @Suppress("DEPRECATION")
    fun getAsyncAerospikePolicy(): ClientPolicy = ClientPolicy().apply {
        eventLoops = NettyEventLoops(NioEventLoopGroup())
    }
}
