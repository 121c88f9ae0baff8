/*
 * Suspends until the metrics coroutine in the shared cell finishes, or returns null when none is
 * set.
 */
package com.lansaza.android

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class AwgProbeMetricsJoiner(
    private val metricsJob: Ref.ObjectRef<Job?>,
) {
    suspend fun run(): Unit? = metricsJob.element?.join()
}
