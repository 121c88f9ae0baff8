package com.lansaza.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun MainActivity.openLogin(url: String) {
    // URLs that fail approval validation are silently ignored.
    if (!AppEndpoint.validApprovalUrl(url)) return
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

private fun MainActivity.openCabinet(path: String = "/cabinet") {
    // Failures to start the view intent, such as no app handling it, are swallowed.
    runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppEndpoint.origin + path)))
    }
}

@Composable
private fun ColumnScope.SettingsSectionContent(enabled: Boolean, account: AccountUi, wifi: WifiSettingsState, probe: AwgProbeUi, fixture: GalleryFixture?, activity: MainActivity) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Временно включает сеть из сохраненных параметров, проверяет маршрут и выключает ее.", style = MaterialTheme.typography.bodyMedium)
        // A probe needs saved Wi-Fi settings and no account work or other probe in progress.
        val tunnelReady = enabled && !account.busy && wifi.saved && !probe.running
        val hotspotLauncher = remember(fixture, activity) { {
            // Gallery fixtures never start the real probe.
            if (fixture == null) {
                val prefs = activity.getSharedPreferences("gateway-test", Context.MODE_PRIVATE)
                val savedPort = prefs.getInt("port", 0)
                // A port of 0 means none was saved. VpnService.prepare returns null only when VPN
                // consent is already granted, so the probe starts only when both are ready.
                // Otherwise it shows a setup message rather than asking for consent here.
                if (savedPort != 0 && VpnService.prepare(activity) == null) {
                    activity.startForegroundService(
                        Intent(activity, AwgProbeService::class.java)
                            .setAction("com.lansaza.android.AWG_PROBE_START")
                            .putExtra("gateway_port", savedPort)
                            .putExtra("hotspot_test", true)
                    )
                } else AwgProbe.mutable.value = AwgProbeUi(message = "Сначала заверши настройку доступа к раздаче.")
            }
        } }
        Secondary("Проверить точку доступа", tunnelReady, hotspotLauncher)
    }
}

private fun sendReport(scope: CoroutineScope, sending: MutableState<Boolean>, retry: MutableState<Boolean>, model: GatewayModel, text: String, reportId: MutableState<Long?>) {
    // Sending is set before the coroutine starts, so the button disables at once. Clearing retry
    // hides the old error during a resend.
    sending.value = true
    retry.value = false
    scope.launch {
        if (model.submitProductionFailureReport(text)) {
            reportId.value = model.state.value.gatewayFailureReportId
            retry.value = false
        } else retry.value = true
        // Sending is cleared after both success and failure, so the button becomes usable again
        // after a failed send.
        sending.value = false
    }
}

@Composable
private fun ColumnScope.ReportDialogContent(message: String, report: String?, sending: MutableState<Boolean>, retry: MutableState<Boolean>, scope: CoroutineScope, reportId: MutableState<Long?>, model: GatewayModel, typography: Typography, pendingReport: MutableState<String?>, saveReport: () -> Unit, clipboard: Boolean, copyClipboard: () -> Unit, copyStatus: MutableState<String>) {
    StableText(message, errorMessages, MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(8.dp))
    report?.let { text ->
        val reportSubject = when {
            sending.value -> "Отправляем отчет"
            reportId.value != null -> "Отчет отправлен в обращение #${reportId.value}"
            retry.value -> "Повторить отправку"
            else -> "Отправить отчет в поддержку"
        }
        // Disabled while sending or once a report id is set, so an accepted report is not sent
        // again from this dialog.
        Secondary(reportSubject, !sending.value && reportId.value == null, remember(sending, retry, scope, reportId, model, text) { { sendReport(scope, sending, retry, model, text, reportId) } })
        if (retry.value) Text("Не удалось отправить отчет. Попробуй еще раз или сохрани его.", style = typography.bodyMedium)
    }
    // Labels match the exact copyStatus strings, so the text that sets copyStatus must stay
    // identical to these cases.
    val reportFileSubject = when (copyStatus.value) {
        "Отчет сохранен" -> "Отчет сохранен"
        "Не удалось сохранить отчет" -> "Повторить сохранение"
        else -> "Сохранить отчет"
    }
    // The save flow reads the report text from pendingReport.
    Secondary(reportFileSubject, onClick = remember(pendingReport, report, saveReport) { { pendingReport.value = report; saveReport() } })
    if (clipboard) {
        val clipboardSubject = when (copyStatus.value) {
            "Отчет скопирован" -> "Отчет скопирован"
            "Не удалось скопировать отчет" -> "Повторить копирование"
            else -> "Скопировать отчет"
        }
        Secondary(clipboardSubject, onClick = copyClipboard)
    }
}
