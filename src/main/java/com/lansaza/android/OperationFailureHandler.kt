/*
 * Logs a failed operation to diagnostics and closes its journal attempt with an error reason.
 */
package com.lansaza.android

internal class OperationFailureHandler(
  private val error: Exception,
  private val action: String,
  private val journal: AndroidJournal?,
  private val attempt: String?,
  private val model: GatewayModel,
  private val reportId: String?,
) {
  suspend fun run() {
  // Broker probe failures also get a broker.failure event carrying their stage and code.
  if (error is BrokerProbeFailure) recordEvent(model, reportId, "broker.failure", "failed", mapOf("stage" to error.stage, "code" to error.code))
  recordEvent(model, reportId, action, "failed")
  // A wireless debugging failure supplies its own reason code; any other exception falls back to
  // AndroidJournal.exceptionReason.
  val reason = (error as? WirelessDebuggingFailure)?.reason?.code ?: AndroidJournal.exceptionReason(error)
  journal?.finish(attempt, "error", reason, "adb_setup")
  }
}

/** Integer facts are widened to Long, the only number Diagnostics.event records. */
internal fun recordEvent(model: GatewayModel, reportId: String?, action: String, result: String, facts: Map<String, Number> = emptyMap()) =
  model.diagnostics.event(action, result, facts.mapValues { it.value.toLong() }, reportId = reportId)
