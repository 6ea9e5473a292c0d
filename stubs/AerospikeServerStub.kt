/*
 * A stand-in for an Aerospike server, since none can be had here. It answers only what the
 * Aerospike Java client sends for this project: the info requests of cluster tending and the put
 * and delete messages. Records live in memory by namespace, set and digest. It is not the real
 * server and does no replication, expiry or reads.
 */
package stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A record as the stand-in holds it: bins by name and the ttl the client sent.
 */
data class StoredRecord(val bins: Map<String, Any?>, val ttl: Int)

/**
 * Listens on [port] (0 picks a free one) and serves [namespaces], one node owning all partitions.
 */
class AerospikeServerStub(port: Int = 0, private val namespaces: List<String> = listOf("test")) : AutoCloseable {
    private val server = ServerSocket(port)
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val records = ConcurrentHashMap<String, StoredRecord>()
    val port: Int = server.localPort
    private val allPartitions = Base64.getEncoder().encodeToString(ByteArray(PARTITIONS / 8) { -1 })

    companion object {
        private const val PARTITIONS = 4096
        private const val INFO = 1
        private const val MESSAGE = 3
        private const val OK = 0
        private const val KEY_NOT_FOUND = 2
        private const val PARAMETER_ERROR = 4
        private const val KEY_EXISTS = 5
    }

    init {
        thread(isDaemon = true, name = "aerospike-stub") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                sockets.add(socket)
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    /**
     * The record stored under [digest], the key's RIPEMD-160 digest that the client sends.
     */
    fun record(namespace: String, set: String?, digest: ByteArray): StoredRecord? =
        records[recordId(namespace, set.orEmpty(), digest)]

    override fun close() {
        server.close()
        sockets.forEach { it.close() }
    }

    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = DataOutputStream(socket.getOutputStream())
        try {
            while (true) {
                val proto = input.readLong()
                val body = ByteArray((proto and 0xFFFFFFFFFFFFL).toInt()).also { input.readFully(it) }
                val type = (proto shr 48 and 0xFF).toInt()
                val reply = when (type) {
                    INFO -> info(String(body))
                    MESSAGE -> messageReply(message(ByteBuffer.wrap(body)))
                    else -> break
                }
                output.writeLong(reply.size.toLong() or (2L shl 56) or (type.toLong() shl 48))
                output.write(reply)
                output.flush()
            }
        } catch (e: Exception) {
            // The client closed the connection, or the stand-in is closing.
        } finally {
            sockets.remove(socket)
        }
    }

    private fun info(request: String): ByteArray =
        request.split('\n').filter { it.isNotEmpty() }.joinToString("") { command ->
            val value = when (command.substringBefore(':')) {
                "node" -> "BB9000000000%04X".format(port)
                "partition-generation", "peers-generation" -> "1"
                "build" -> "8.0.0.0"
                "features" -> "pscans;pquery"
                "peers-clear-std" -> "1,$port,[]"
                "replicas" -> namespaces.joinToString(";") { "$it:0,1,$allPartitions" }
                "user-agent-set" -> "ok"
                else -> ""
            }
            "$command\t$value\n"
        }.toByteArray()

    /**
     * Applies one put or delete and returns its result code.
     */
    private fun message(buffer: ByteBuffer): Int {
        val writeAttr = buffer.get(2).toInt()
        val infoAttr = buffer.get(3).toInt()
        val ttl = buffer.getInt(10)
        val fieldCount = buffer.getShort(18).toInt()
        val operationCount = buffer.getShort(20).toInt()
        buffer.position(22)

        val fields = mutableMapOf<Int, ByteArray>()
        repeat(fieldCount) {
            val size = buffer.int - 1
            fields[buffer.get().toInt()] = ByteArray(size).also { buffer.get(it) }
        }
        val bins = linkedMapOf<String, Any?>()
        repeat(operationCount) {
            val size = buffer.int
            buffer.get()
            val particleType = buffer.get().toInt()
            buffer.get()
            val name = ByteArray(buffer.get().toInt()).also { buffer.get(it) }
            val value = ByteArray(size - 4 - name.size).also { buffer.get(it) }
            bins[String(name)] = particle(particleType, value)
        }

        val namespace = String(fields[0] ?: return PARAMETER_ERROR)
        val set = fields[1]?.let { String(it) }.orEmpty()
        val id = recordId(namespace, set, fields[4] ?: return PARAMETER_ERROR)
        synchronized(records) {
            val existing = records[id]
            return when {
                writeAttr and 2 != 0 -> {
                    records.remove(id)
                    println("delete $namespace/$set/${id.substringAfterLast('/')}: ${if (existing == null) "not found" else "done"}")
                    if (existing == null) KEY_NOT_FOUND else OK
                }
                writeAttr and 1 == 0 -> PARAMETER_ERROR
                writeAttr and 0x20 != 0 && existing != null -> KEY_EXISTS
                infoAttr and 0x28 != 0 && existing == null -> KEY_NOT_FOUND
                else -> {
                    val merged = if (infoAttr and 0x30 != 0 || existing == null) bins else existing.bins + bins
                    records[id] = StoredRecord(merged.filterValues { it != null }, ttl)
                    println("write $namespace/$set/${id.substringAfterLast('/')}: ${records[id]}")
                    OK
                }
            }
        }
    }

    private fun messageReply(resultCode: Int): ByteArray =
        ByteArray(22).also {
            it[0] = 22
            it[5] = resultCode.toByte()
        }

    /**
     * Integers, doubles, strings and booleans as values; other particles (blobs, maps, lists) as
     * their bytes; an empty particle deletes the bin.
     */
    private fun particle(type: Int, value: ByteArray): Any? = when (type) {
        0 -> null
        1 -> ByteBuffer.wrap(value).long
        2 -> ByteBuffer.wrap(value).double
        3 -> String(value)
        17 -> value[0].toInt() != 0
        else -> value.toList()
    }

    private fun recordId(namespace: String, set: String, digest: ByteArray) =
        "$namespace/$set/" + digest.joinToString("") { "%02x".format(it) }
}

/**
 * Runs the stand-in alone: `AerospikeServerStubKt [port] [namespace...]`, port 3000 by default.
 */
fun main(args: Array<String>) {
    val stub = AerospikeServerStub(args.firstOrNull()?.toInt() ?: 3000, args.drop(1).ifEmpty { listOf("test") })
    println("Aerospike stand-in listening on port ${stub.port}")
    Thread.currentThread().join()
}
