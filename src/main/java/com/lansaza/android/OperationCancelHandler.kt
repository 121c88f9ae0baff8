package com.lansaza.android

internal class OperationCancelHandler(
  private val attempt: String?,
  private val journal: AndroidJournal?,
  private val client: AdbBootstrap,
) {
  fun run() {
  val activeAttempt = attempt
  // Skips finishing unless the journal still holds this attempt active.
  if (activeAttempt != null && journal?.active(activeAttempt) == true) journal.finish(activeAttempt, "cancelled", "cancelled", "adb_setup")
  client.close()
  }
}
