/*
 * Runs one named sharing startup stage and reports through record a start event, then either
 * complete or a failure reason. Cancellation and interruption pass through without a failure
 * record. Hotspot start errors are recorded with their code and rethrown unchanged. Any other
 * exception is recorded by category and rethrown wrapped in SharingStartupFailure.
 */
package com.lansaza.android

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

internal inline fun <T> sharingStartupStep(
    stage: String,
    cancelled: () -> Boolean,
    record: (String, String, Map<String, Long>) -> Unit,
    block: () -> T,
): T {
    record(stage, "start", emptyMap())
    try {
        return block().also { record(stage, "complete", emptyMap()) }
    } catch (error: Exception) {
        // This check comes first, so a cancelled or interrupted stage is never reported as failed.
        if (cancelled() || error is CancellationException || error is InterruptedException) throw error
        if (error is HotspotStartException) {
            record(
                stage,
                "failed",
                buildMap {
                    put("hotspot_code", error.failure.code.toLong())
                    error.apState?.let { put("status", it.toLong()) }
                },
            )
            throw error
        }
        // Timeouts are matched before IOException because SocketTimeoutException is an IOException
        // and would otherwise be reported as io_failure.
        val reason =
            when (error) {
                is TimeoutException, is SocketTimeoutException -> "socket_timeout"
                is IOException -> "io_failure"
                is SecurityException -> "permission_failure"
                is IllegalStateException -> "invalid_state"
                else -> "failed"
            }
        val extra =
            if (error is HotspotOperationFailure) {
                buildMap {
                    put("hotspot_code", UNCLASSIFIED_HOTSPOT_FAILURE.toLong())
                    error.apState?.let { put("status", it.toLong()) }
                }
            } else {
                emptyMap()
            }
        record(stage, reason, extra)
        throw SharingStartupFailure(error)
    }
}
