/*
 * Writes either the diagnostics report or the stored report for the given id to the chosen
 * document, working on the IO dispatcher. It then shows a success or failure message.
 */
package com.lansaza.android

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReportFeedback(
    id: String?,
    model: GatewayModel,
    activity: MainActivity,
    uri: Uri,
    feedback: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val report = if (id == null) model.diagnostics.report() else checkNotNull(model.reportBody(id))
            // Mode "wt" truncates what the file already holds; any exception, including a missing
            // report or a null stream, shows the failure message.
            requireNotNull(activity.contentResolver.openOutputStream(uri, "wt"))
                .use { it.write(report.toByteArray()) }
        }
    }
    feedback.value = if (result.isSuccess) {
        "Отчет сохранен"
    } else {
        "Не удалось сохранить отчет"
    }
}
