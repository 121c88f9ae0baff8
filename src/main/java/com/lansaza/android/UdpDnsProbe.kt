/*
 * Sends a DNS query over a connected UDP socket, retransmitting at up to three offsets from the
 * start, and returns the first reply the validator accepts. A single loop both sends and waits.
 * Each pass sets the receive timeout to the nearer of the next send time and the overall deadline.
 * Replies that fail validation with IllegalArgumentException are counted and skipped. The result
 * also reports how many sends were made and the elapsed milliseconds.
 */
package com.lansaza.android

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException

internal object UdpDnsProbe {
    data class Result(
        val address: ByteArray,
        val transmissions: Int,
        val elapsedMillis: Long,
        val rejected: Int,
    )

    // Sends the query on the given schedule and waits for a valid reply until the deadline.
    fun exchange(
        socket: DatagramSocket,
        query: ByteArray,
        scheduleMillis: List<Long> = listOf(0L, 1_000L, 3_000L),
        timeoutMillis: Long = 7_000L,
        validateReply: (ByteArray, ByteArray) -> ByteArray = DnsProbeWire::validate,
        onTransmission: () -> Unit = {},
    ): Result {
        // Rules: the first send is immediate, there are at most three strictly increasing offsets,
        // the last comes before the deadline, and the deadline is 1 to 7000 ms.
        require(
            socket.isConnected &&
                scheduleMillis.isNotEmpty() &&
                scheduleMillis.first() == 0L &&
                timeoutMillis in 1..7_000L &&
                scheduleMillis.size <= 3 &&
                scheduleMillis.zipWithNext().all { (a, b) -> a < b } &&
                scheduleMillis.last() < timeoutMillis
        )
        val started = System.nanoTime()
        fun elapsed(): Long = (System.nanoTime() - started) / 1_000_000L
        val buffer = ByteArray(4096)
        var nextSend = 0
        var rejected = 0
        while (true) {
            val now = elapsed()
            // The deadline is checked before any send, so no transmission happens at or after it.
            if (now >= timeoutMillis) throw SocketTimeoutException("DNS probe deadline")
            if (nextSend < scheduleMillis.size && now >= scheduleMillis[nextSend]) {
                socket.send(DatagramPacket(query, query.size))
                nextSend++
                onTransmission()
            }
            val receiveBound = if (nextSend < scheduleMillis.size)
                scheduleMillis[nextSend] else timeoutMillis
            // Example with defaults: after the send at 0, nextSend is 1 and the bound is 1000, so
            // at 200 ms elapsed the timeout is 800. The floor of 1 avoids soTimeout 0, which would
            // wait forever.
            socket.soTimeout = (minOf(receiveBound - elapsed(), timeoutMillis - elapsed()))
                .coerceAtLeast(1L).toInt()
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                // A timeout just loops back to send the next copy or hit the deadline.
                continue
            }
            val value = try {
                // The buffer is trimmed to the received length before validation.
                validateReply(query, buffer.copyOf(packet.length))
            } catch (_: IllegalArgumentException) {
                rejected++
                continue
            }
            return Result(value, nextSend, elapsed(), rejected)
        }
    }
}
