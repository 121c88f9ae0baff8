/*
 * Folds traffic counter readings and probe results for one session into SessionMetricsUi
 * snapshots. Each call copies the current value, changes only its own fields and returns the
 * result. traffic keeps the previous readings and time as the baseline for deltas and rates.
 */
package com.lansaza.android

internal class SessionMetricsMeter(private val startedMillis: Long) {
    private var previousRx: Long? = null
    private var previousTx: Long? = null
    private val probes = ArrayDeque<Boolean>()
    private var value = SessionMetricsUi(elapsedSeconds = 0L, active = true)

    fun traffic(nowMillis: Long, rx: Long, tx: Long): SessionMetricsUi {
        require(rx >= 0L && tx >= 0L && nowMillis >= startedMillis)
        val elapsed = nowMillis - previousMillis
        // After the first reading, a repeated or earlier timestamp leaves everything unchanged.
        if (previousRx != null && elapsed <= 0L) return value
        // The first reading only sets the baseline. A counter that drops, for example after a
        // reset, adds zero rather than a negative amount.
        val receivedDelta = previousRx?.let { (rx - it).coerceAtLeast(0L) } ?: 0L
        val sentDelta = previousTx?.let { (tx - it).coerceAtLeast(0L) } ?: 0L
        value = value.copy(
            elapsedSeconds = (nowMillis - startedMillis) / 1_000L,
            receivedBytes = value.receivedBytes + receivedDelta,
            sentBytes = value.sentBytes + sentDelta,
            receiveRate = if (previousRx == null || elapsed <= 0L) {
                null
            } else {
                (receivedDelta * 1_000.0 / elapsed).toLong()
            },
            sendRate = if (previousTx == null || elapsed <= 0L) {
                null
            } else {
                (sentDelta * 1_000.0 / elapsed).toLong()
            },
        )
        previousRx = rx
        previousTx = tx
        previousMillis = nowMillis
        return value
    }

    private var previousMillis = startedMillis

    fun probe(rttMillis: Long?): SessionMetricsUi {
        require(rttMillis == null || rttMillis >= 0L)
        probes.addLast(rttMillis != null)
        // Only the latest 20 outcomes count, so lostProbes is the number of null round-trip times
        // among them.
        if (probes.size > 20) probes.removeFirst()
        value = value.copy(
            pingMillis = rttMillis,
            probeCount = probes.size,
            lostProbes = probes.count { !it },
        )
        return value
    }

    fun probeUnavailable(): SessionMetricsUi {
        value = value.copy(pingMillis = null)
        return value
    }

    fun unavailable(): SessionMetricsUi {
        value = value.copy(receiveRate = null, sendRate = null)
        return value
    }

    /**
     * Unlike traffic, this accepts a time before the start and reports zero elapsed seconds for
     * it.
     */
    fun finish(nowMillis: Long): SessionMetricsUi {
        value = value.copy(
            active = false,
            elapsedSeconds = (nowMillis - startedMillis).coerceAtLeast(0L) / 1_000L,
            receiveRate = null,
            sendRate = null,
        )
        return value
    }
}
