/*
 * Tracks whether a session or a post-session flush is running and whether the service is in the
 * foreground, and turns each service event into a Teardown: whether to leave the foreground, and
 * which start id to pass to stopSelf. It has no locking of its own; AwgProbeService calls it under
 * lifecycleLock.
 */
package com.lansaza.android

class AwgServiceLifecycle {
    data class Teardown(val stopForeground: Boolean, val stopSelfId: Int?)

    private var active = false
    private var flushing = false
    private var foregroundActive = false
    /**
     * Raised by each beginSession; finish calls with another generation return a no-op Teardown.
     * Example: gen 1 is flushing, a start begins gen 2 and clears flushing, so a later
     * onFlushFinished(1) changes nothing.
     */
    private var generation = 0L
    private var activeGeneration = 0L
    private var flushGeneration = 0L
    /**
     * The last start id from any intent, so stopSelf fails if a newer start has arrived.
     */
    private var latestStartId: Int? = null

    val isActive get() = active
    val isFlushing get() = flushing

    fun onStrayIntent(startId: Int): Teardown {
        latestStartId = startId
        // Stops only when neither a session nor a flush is running.
        return Teardown(false, if (active || flushing) null else latestStartId)
    }

    fun onBusyStart(startId: Int) { latestStartId = startId }

    fun onStopIntent(startId: Int): Teardown {
        latestStartId = startId
        return Teardown(false, if (active || flushing) null else latestStartId)
    }

    fun beginSession(startId: Int): Long {
        latestStartId = startId
        active = true
        flushing = false
        foregroundActive = true
        generation += 1
        activeGeneration = generation
        return activeGeneration
    }

    fun onStartupFailure(gen: Long, startedForeground: Boolean): Teardown {
        if (!active || gen != activeGeneration) return Teardown(false, null)
        active = false
        val stop = startedForeground && foregroundActive
        foregroundActive = false
        return Teardown(stop, latestStartId)
    }

    fun onSessionFinished(gen: Long, needsFlush: Boolean): Teardown {
        if (!active || gen != activeGeneration) return Teardown(false, null)
        active = false
        if (needsFlush) {
            // Stay in the foreground until onFlushFinished for this generation.
            flushing = true
            flushGeneration = gen
            return Teardown(false, null)
        }
        val stop = foregroundActive
        foregroundActive = false
        return Teardown(stop, latestStartId)
    }

    fun onFlushFinished(gen: Long): Teardown {
        if (!flushing || gen != flushGeneration) return Teardown(false, null)
        flushing = false
        // A session that is active again keeps the service running.
        if (active) return Teardown(false, null)
        val stop = foregroundActive
        foregroundActive = false
        return Teardown(stop, latestStartId)
    }

    fun onCancelledBeforeFinish(gen: Long): Teardown {
        if (!active || gen != activeGeneration) return Teardown(false, null)
        active = false
        val stop = foregroundActive
        foregroundActive = false
        return Teardown(stop, latestStartId)
    }

    fun onDestroy(): Teardown {
        val stop = foregroundActive
        active = false
        flushing = false
        foregroundActive = false
        // No start id, since the service is already being destroyed.
        return Teardown(stop, null)
    }
}
