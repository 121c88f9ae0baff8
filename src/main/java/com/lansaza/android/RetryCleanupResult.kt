/*
 * Settles any leftover test session and, only if that succeeds, stops support diagnostics and
 * closes the attempt as disconnected.
 */
package com.lansaza.android

internal class RetryCleanupResult(
  private val attempt: String?,
  private val model: GatewayModel,
  private val journal: AndroidJournal?,
) {
  suspend fun run(): Result<Unit> {
  val result = runCatching { GatewayTestSession.settleResidual() }
  if (result.isSuccess) {
    // supportStop needs a non-null attempt, but finish below is called even when attempt is null.
    attempt?.let { model.diagnostics.supportStop(it, false) }
    journal?.finish(attempt, "ok", "disconnected")
  }
  // A failure is returned, not thrown, and this code leaves the journal attempt unfinished.
  return result
  }
}
