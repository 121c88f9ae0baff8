package com.lansaza.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class DeadlineWatch(
  private val id: Long,
  private val model: GatewayModel,
  private val action: String,
  private val attempt: String?,
  private val reportId: String?,
  private val journal: AndroidJournal?,
  private val client: AdbBootstrap,
) {
  suspend fun run() {
  delay(25_000)
  // A changed generation means this operation already ended or restarted, so the timeout does
  // nothing.
  if (id != model.generation) return
  // Bumping the generation keeps any watch holding the old id from firing again.
  model.generation += 1
  recordEvent(model, reportId, action, "timeout")
  // NonCancellable lets this write finish, and the failure below still show, even if this
  // coroutine is cancelled meanwhile (the operation ending cancels it).
  withContext(NonCancellable) { withContext(Dispatchers.IO) { journal?.finish(attempt, "timeout", "timeout", "adb_setup") } }
  if (model.activeSetupAttempt == attempt) model.activeSetupAttempt = null
  model.showPreparationFailure(
    "Проверка не завершилась вовремя. Проверь беспроводную отладку и порт.",
    reportId,
  )
  model.job?.cancel()
  withContext(NonCancellable + Dispatchers.IO) { client.cancel() }
  }
}
