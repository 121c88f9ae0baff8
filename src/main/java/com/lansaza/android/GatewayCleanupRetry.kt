/*
 * Retries confirming that gateway sharing has stopped: the cleanup runs on the IO dispatcher, then
 * success resets the share state to its defaults and failure posts an error on the model. The
 * finally block clears the model's in-flight flag whether the retry succeeds, fails or throws.
 */
package com.lansaza.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GatewayCleanupRetry(
    private val journal: AndroidJournal?,
    private val attempt: String?,
    private val share: GatewayShareUi,
    private val model: GatewayModel,
) {
    suspend fun run() {
        try {
            val result = withContext(Dispatchers.IO) { RetryCleanupResult(attempt, model, journal).run() }
            result.onSuccess {
                GatewayShare.mutable.value = GatewayShareUi()
                AwgProbe.mutable.value = AwgProbeUi(message = "Раздача остановлена.")
            }.onFailure { failure ->
                if ((failure as? GatewayCleanupFailure)?.retryable == false) {
                    journal?.finish(attempt, "error", "cleanup_unconfirmed")
                    GatewayShare.mutable.value =
                        share.copy(cleanupAttempt = null, cleanupRetryable = false)
                }
                model.mutable.value = model.mutable.value.copy(
                    error = "Не удалось подтвердить остановку раздачи. Сохрани отчет.",
                )
            }
        } finally {
            model.cleanupRetryInFlight = false
        }
    }
}
