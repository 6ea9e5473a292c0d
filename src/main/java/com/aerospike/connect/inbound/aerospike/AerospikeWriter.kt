/*
 * Wraps the client's asynchronous, listener-based put and delete calls as suspending functions.
 * Each call takes the next event loop from eventLoops, passes a listener and suspends the
 * coroutine until that listener resumes it with the key or with the failure as an exception. The
 * overloads without a policy pass the policy given at construction. close closes the shared
 * client, so no call should follow it.
 */
package com.aerospike.connect.inbound.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.AerospikeException
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.async.EventLoops
import com.aerospike.client.listener.DeleteListener
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.WritePolicy
import java.io.Closeable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class AerospikeWriter(
    private val client: AerospikeClient,
    private val eventLoops: EventLoops,
    private var writePolicy: WritePolicy?,
) : Closeable {

    suspend fun put(writePolicy: WritePolicy?, key: Key, vararg bins: Bin) {
        // The resumed key is discarded; callers only learn of success, or get a thrown
        // AerospikeException.
        suspendCoroutine<Key?> { cont ->
            client.put(
                eventLoops.next(),
                object : WriteListener {
                    override fun onSuccess(key: Key?) {
                        cont.resume(key)
                    }

                    override fun onFailure(exception: AerospikeException?) {
                        exception?.let { cont.resumeWithException(exception) }
                    }
                },
                writePolicy,
                key,
                *bins,
            )
        }
    }

    /**
     * Uses the constructor's policy, which may be null.
     */
    suspend fun put(key: Key, vararg bins: Bin) {
        put(this.writePolicy, key, *bins)
    }

    suspend fun delete(writePolicy: WritePolicy?, key: Key) {
        suspendCoroutine<Key?> { cont ->
            client.delete(
                eventLoops.next(),
                object : DeleteListener {
                    // Whether the record existed is ignored, so deleting a missing key still
                    // returns normally.
                    override fun onSuccess(key: Key?, existed: Boolean) {
                        cont.resume(key)
                    }

                    override fun onFailure(exception: AerospikeException?) {
                        exception?.let { cont.resumeWithException(exception) }
                    }
                },
                writePolicy,
                key,
            )
        }
    }

    suspend fun delete(key: Key) {
        delete(this.writePolicy, key)
    }

    override fun close() {
        client.close()
    }
}
