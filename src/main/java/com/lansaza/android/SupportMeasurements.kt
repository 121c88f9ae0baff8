/*
 * Parses a versioned, space-separated support line into 17 non-negative counters and exposes each
 * one at a fixed list index. parse rejects lines that are over 512 characters, lack the prefix, or
 * have other than 17 digit-only fields, then checks that the counts agree before building the
 * object.
 */
package com.lansaza.android

import java.time.Instant

/** Counters parsed from a support line; each accessor reads one fixed field. */
data class SupportMeasurements(
    val values: List<Long>,
    val sampledAt: Instant,
) {
    /**
     * Each index follows the field order of the parsed line, and only parse guarantees a 17-entry
     * list.
     */
    val queries: Long get() = values[0]

    val ok: Long get() = values[1]

    val timeout: Long get() = values[2]

    val forwardError: Long get() = values[3]

    val lastQuery: Long get() = values[4]

    val started: Long get() = values[5]

    val bound: Long get() = values[6]

    val responded: Long get() = values[7]
    val failed: Long get() = values[8]

    val waiting: Long get() = values[9]

    val downloadUp: Long get() = values[10]
    val downloadDown: Long get() = values[11]

    val directUp: Long get() = values[12]
    val directDown: Long get() = values[13]
    val tunnelUp: Long get() = values[14]
    val tunnelDown: Long get() = values[15]

    val lastClient: Long get() = values[16]

    val consolePacketObserved: Boolean get() = lastClient > 0
    val consoleReplyObserved: Boolean get() = ok > 0

    companion object {
        /**
         * One to sixteen digits, so empty fields and signs fail, and every match fits in a Long.
         */
        private val digits = Regex("[0-9]{1,16}")

        fun parse(line: String, at: Instant): SupportMeasurements? {
            if (
                line.length > 512 ||
                !line.startsWith("lansaza support v1 ")
            ) return null
            val fields = line.removePrefix("lansaza support v1 ").split(' ')
            if (fields.size != 17 || fields.any { !digits.matches(it) }) return null
            val values = fields.map { field ->
                field.toLongOrNull()?.takeIf { it <= 9_000_000_000_000_000L }
                    ?: return null
            }
            // Example: queries 10 with ok 8, timeout 2 and forwardError 1 sums to 11, so the line
            // returns null.
            if (
                values[1] + values[2] + values[3] > values[0] ||
                values[6] > values[5] ||
                values[7] > values[6] ||
                values[8] > values[5] ||
                values[9] > values[5] ||
                values[12] + values[14] > 9_000_000_000_000_000L ||
                values[13] + values[15] > 9_000_000_000_000_000L ||
                values[10] > values[12] ||
                values[11] > values[13]
            ) return null
            return SupportMeasurements(values, at)
        }
    }
}
