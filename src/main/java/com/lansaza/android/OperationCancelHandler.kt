/*
 * Marks a still-open attempt as cancelled in the journal, then closes the ADB client.
 */
package com.lansaza.android

internal class OperationCancelHandler(
  private val attempt: String?,
  private val journal: AndroidJournal?,
  private val client: AdbBootstrap,
) {
  fun run() {
  // The active check means only an open attempt gets the cancelled record; close still runs either
  // way.
  if (attempt != null && journal?.active(attempt) == true) journal.finish(attempt, "cancelled", "cancelled", "adb_setup")
  client.close()
  }
}
