package com.lansaza.android.broker

fun stopOwnedHotspot(
    stopTethering: () -> Unit,
    retryStop: () -> Unit,
    isStopped: () -> Boolean,
    confirmStopped: () -> Unit
) {
    try {
        stopTethering(); confirmStopped()
    } catch (stopFailure: InterruptedException) {
        // Interruption is passed on as is instead of being handled as a failed stop
        throw stopFailure
    } catch (stopFailure: Exception) {
        try {
            // Retries only if still running.
            if (!isStopped()) retryStop()
            confirmStopped()
        } catch (recoveryFailure: Exception) {
            // Recovery failure is rethrown carrying the first stop failure, so both causes stay
            // visible.
            recoveryFailure.addSuppressed(stopFailure)
            throw recoveryFailure
        }
    }
}
