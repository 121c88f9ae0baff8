/*
 * Turns raw session numbers into text and unit pairs for display, and falls back to the default
 * dash when input is missing or unusable.
 */
package com.lansaza.android

import java.util.Locale

object MetricValues {
    fun duration(seconds: Long?): MetricValue {
        seconds ?: return MetricValue()
        val hours = seconds / 3600
        val minutes = seconds / 60 % 60
        val rest = seconds % 60
        // For example, 3725 seconds is 1 hour, 2 minutes and 5 seconds, giving "1:02:05", while
        // 125 seconds gives "02:05".
        val value = if (hours > 0) {
            "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, rest)
        } else {
            "%02d:%02d".format(Locale.ROOT, minutes, rest)
        }
        return MetricValue(value)
    }

    fun bytes(count: Long?, rate: Boolean = false): MetricValue {
        count ?: return MetricValue()
        val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
        // Negative counts become zero, and dividing stops at the last unit, so very large values
        // stay in that unit even above 1024.
        var number = count.coerceAtLeast(0).toDouble()
        var index = 0
        while (number >= 1024 && index < units.lastIndex) {
            number /= 1024
            index++
        }
        // For example, 1536 becomes 1.5 in the second unit; plain bytes and values of 100 or more
        // drop the decimal.
        val text = if (index == 0 || number >= 100) {
            "%.0f".format(Locale.ROOT, number)
        } else {
            "%.1f".format(Locale.ROOT, number)
        }
        val suffix = if (rate) "/с" else ""
        return MetricValue(text, units[index] + suffix)
    }

    fun ping(metrics: SessionMetricsUi): MetricValue =
        metrics.pingMillis?.let { MetricValue(it.toString(), "мс") } ?: MetricValue()

    fun loss(metrics: SessionMetricsUi): MetricValue =
        if (metrics.probeCount == 0) {
            MetricValue()
        } else {
            MetricValue(
                "%.0f".format(Locale.ROOT, metrics.lostProbes * 100.0 / metrics.probeCount),
                "%"
            )
        }
}
