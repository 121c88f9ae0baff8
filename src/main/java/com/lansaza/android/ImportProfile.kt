/*
 * Reads and saves a profile on IO, logs a failure event, then updates state only if no newer
 * request has started.
 */
package com.lansaza.android

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GatewayModel.importProfile(id: Long, uri: Uri) {
    val result = withContext(Dispatchers.IO) { readAndSaveProfile(uri) }
    if (result.isFailure) {
        withContext(Dispatchers.IO) { reportImportFailed() }
    }
    // A newer request has replaced this one.
    if (id != generation) return
    // Presence comes from the stored file itself, so a failed import keeps showing any earlier
    // profile.
    mutable.value = mutable.value.copy(
        profile = profileFile.baseFile.exists(),
        busy = false,
        error = if (result.isFailure) "Не удалось прочитать профиль. Нужен файл AWG .conf." else null,
    )
}
