/*
 * Opens a journal attempt for the account; yields null when there is no journal.
 */
package com.lansaza.android

internal class AttemptBegin(
  private val journal: AndroidJournal?,
  private val accountId: String?,
) {
  fun run() = journal?.begin(accountId)
}
