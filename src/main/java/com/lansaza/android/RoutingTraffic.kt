/*
 * Turns one routing counter line into received and sent byte totals, or returns null when the line
 * does not match exactly.
 */
package com.lansaza.android

data class RoutingTraffic(val received: Long, val sent: Long) {
    companion object {
        private val format =
            Regex(
                """^lansaza routing up ([0-9]+) down ([0-9]+) ru ([0-9]+) downloads ([0-9]+) service ([0-9]+)$""",
            )

        fun parse(line: String): RoutingTraffic? {
            if (line.length > 256) return null
            val values = format.matchEntire(line)?.groupValues?.drop(1)?.map { it.toLongOrNull() ?: return null }
                ?: return null
            // Down becomes received and up becomes sent, so "up 10 down 20" gives received 20 and
            // sent 10.
            return RoutingTraffic(received = values[1], sent = values[0])
        }
    }
}
