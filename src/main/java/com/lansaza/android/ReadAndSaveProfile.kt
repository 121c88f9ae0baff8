/*
 * Reads a profile from a URI, checks its size and syntax, stores the bytes and selects the file
 * source, logging start and completion; any thrown error yields a failed Result.
 */
package com.lansaza.android

import android.app.Application
import android.net.Uri
import java.io.ByteArrayInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.amnezia.awg.config.Config

internal suspend fun GatewayModel.readAndSaveProfile(uri: Uri): Result<Unit> = runCatching {
    diagnostics.event("profile.import", "start")
    // Reads one byte past the limit so that oversized files fail the check below.
    val bytes = getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readNBytes(65537) }
    check(bytes.size <= 65536)
    // Parsing only validates; its result is discarded and the raw bytes are what gets stored.
    Config.parse(ByteArrayInputStream(bytes))
    // Stops before writing if the caller was cancelled.
    coroutineContext.ensureActive()
    val output = profileFile.startWrite()
    runCatching {
        output.write(bytes)
        profileFile.finishWrite(output)
    }.getOrElse { error ->
        profileFile.failWrite(output)
        throw error
    }
    check(
        getApplication<Application>().getSharedPreferences("connection-source", android.content.Context.MODE_PRIVATE)
            .edit().putString("selected", "file").commit(),
    )
    diagnostics.event("profile.import", "complete")
}
