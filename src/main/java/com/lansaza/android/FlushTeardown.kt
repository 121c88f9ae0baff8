package com.lansaza.android

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Waits up to 4 s for pending disconnects, then, whether or not that succeeded, clears the flush
 * job if it is still the one launched here and applies the lifecycle teardown for [gen].
 */
internal class FlushTeardown(
    private val service: AwgProbeService,
    private val launchedFlush: Ref.ObjectRef<Job?>,
    private val gen: Long,
) {

    suspend operator fun invoke() {
        try {
            service.diagnostics.awaitPendingDisconnects(4_000L)
        } finally {
            val teardown = synchronized(service.lifecycleLock) {
                // A newer flush may have replaced flushJob; only clear the one launched here.
                if (service.flushJob === launchedFlush.element) service.flushJob = null
                service.lifecycle.onFlushFinished(gen)
            }
            service.applyTeardown(teardown)
        }
    }
}
