/*
 * Emits a timeout event, then marks the journal attempt timed out; the event fires even without a
 * journal.
 */
package com.lansaza.android

internal fun AndroidJournal?.finishOperationTimeout(
    reportId: String?,
    action: String,
    attempt: String?,
    event: (reportId: String?, action: String, outcome: String) -> Unit,
) {
    event(reportId, action, "timeout")
    this?.finish(attempt, "timeout", "timeout", "adb_setup")
}
