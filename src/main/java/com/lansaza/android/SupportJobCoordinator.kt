package com.lansaza.android

/**
 * Coordinates scheduling of the support upload job with the run that may
 * currently be active.
 */
class SupportJobCoordinator(
    private val scheduleJob: (Long) -> Boolean,
    private val cancelJob: () -> Unit,
    private val hasPending: () -> Boolean,
) {
    data class FinishAction(val reschedule: Boolean, val explicitDelayMillis: Long?)

    private val lock = Any()
    private var activeRunId: Long? = null
    private var cancelledDuringRun = false
    private var deferredDelay: Long? = null
    private var nextRunId = 0L

    /** While a run is active, keeps the smallest requested delay until it finishes. */
    fun schedule(delayMillis: Long): Boolean = synchronized(lock) {
        // Negative delays run immediately.
        val delay = delayMillis.coerceAtLeast(0L)
        if (activeRunId != null) {
            // Requests of 5,000 ms and then 2,000 ms during a run keep 2,000 ms.
            deferredDelay = minOf(deferredDelay ?: delay, delay)
            // A later schedule overrides a cancel made earlier in the same run.
            cancelledDuringRun = false
            true
        } else {
            scheduleJob(delay)
        }
    }

    /** Cancels the scheduled job, or marks the active run as cancelled. */
    fun cancel() {
        synchronized(lock) {
            if (activeRunId != null) {
                deferredDelay = null
                cancelledDuringRun = true
            } else {
                cancelJob()
            }
        }
    }

    /**
     * Run ids start at 1. Starting a run replaces any active one, whose finish or stop then does
     * nothing.
     */
    fun startRun(): Long = synchronized(lock) {
        nextRunId += 1L
        activeRunId = nextRunId
        deferredDelay = null
        cancelledDuringRun = false
        nextRunId
    }

    /** Ends the given run and reports whether and when the job should run again. */
    fun finishRun(runId: Long, transientError: Boolean): FinishAction = synchronized(lock) {
        // A stale or unknown run id leaves the state untouched.
        if (activeRunId != runId) return FinishAction(false, null)
        activeRunId = null
        val explicitDelay = deferredDelay
        deferredDelay = null
        val cancelledDuringRun = cancelledDuringRun
        this.cancelledDuringRun = false
        // A cancel during the run drops both the reschedule and any deferred delay.
        if (cancelledDuringRun) return FinishAction(false, null)
        val pending = hasPending()
        // A deferred delay applies only when work is pending or the run failed transiently.
        if (explicitDelay != null && (pending || transientError)) {
            /** A delay requested during the run takes precedence over a plain reschedule. */
            return FinishAction(false, explicitDelay)
        }
        FinishAction(pending || transientError, null)
    }

    /** Ends a stopped run; returns true when work is pending and the run was not cancelled. */
    fun stopRun(runId: Long): Boolean = synchronized(lock) {
        if (activeRunId != runId) return false
        activeRunId = null
        val cancelled = cancelledDuringRun
        deferredDelay = null
        cancelledDuringRun = false
        // Deferred delays are discarded when a run is stopped.
        !cancelled && hasPending()
    }
}
