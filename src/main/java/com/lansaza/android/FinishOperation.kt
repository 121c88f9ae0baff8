/*
 * Reports the end of an operation through the supplied event callback, then closes the journal
 * attempt as ok or error at adb_setup.
 */
package com.lansaza.android

internal fun AndroidJournal?.finishOperation(
    reportId: String?,
    action: String,
    result: BootstrapResult?,
    supported: Boolean,
    attempt: String?,
    event: (reportId: String?, action: String, outcome: String, data: Map<String, Number>) -> Unit,
) {
    // Only a present result that is not supported counts as unsupported; a null result reports
    // complete with empty data.
    val unsupported = result != null && !supported
    val outcome = if (unsupported) "unsupported" else "complete"
    val data = result?.let { done ->
        mapOf(
            "uid" to done.shellUid,
            "api" to done.api,
            "test_network" to if (done.testNetwork) 1L else 0L,
            "tethering" to if (done.tethering) 1L else 0L,
        )
    } ?: emptyMap()
    event(reportId, action, outcome, data)
    this?.finish(attempt, if (unsupported) "error" else "ok", stage = "adb_setup")
}
