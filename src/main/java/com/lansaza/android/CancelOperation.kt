/*
 * Cancels the ADB client if there is one on the IO dispatcher, records the journal attempt as
 * cancelled at adb_setup, then logs the cancel event.
 */
package com.lansaza.android

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GatewayModel.cancelOperation(client: AdbBootstrap?, attempt: String?) {
    withContext(Dispatchers.IO) {
        client?.cancel()
        AndroidJournal.get(getApplication<Application>())?.finish(attempt, "cancelled", "cancelled", "adb_setup")
        diagnostics.event("operation.cancel", "complete")
    }
}
