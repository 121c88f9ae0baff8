package com.lansaza.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {

    // Two composable sections of the settings screen. The first shows the AWG probe status
    // and its start or stop button; the second starts the probe against the saved gateway port.
    @Composable
    private fun ColumnScope.AwgCheckSection(
        ui: GatewayShareUi,
        ui1: AwgProbeUi,
        z: Boolean,
        ui2: AccountUi,
        fixture: GalleryFixture?,
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (ui.running) "Раздача работает." else "Проверяет подключение без раздачи.", style = MaterialTheme.typography.bodyMedium)
            StableText(ui1.message, awgProbeMessages, MaterialTheme.typography.bodyMedium, enabled = true)
            val awgCheckTitle = when {
                ui.running -> "Остановить раздачу"
                ui1.running -> "Остановить проверку AWG"
                else -> "Проверить AWG"
            }
            // Parsed as (z && !ui2.busy) || ui1.running, so a running probe can always be stopped,
            // even while the account is busy.
            Secondary(awgCheckTitle, z && !ui2.busy || ui1.running) {
                // With a gallery fixture the button renders but does nothing.
                if (fixture != null) return@Secondary
                if (ui1.running) {
                    // The service is already running, so a plain startService is enough to deliver
                    // the stop action.
                    startService(Intent(this@MainActivity, AwgProbeService::class.java).setAction("com.lansaza.android.AWG_PROBE_STOP"))
                } else {
                    val cm = getSystemService(ConnectivityManager::class.java)
                    // Checked before VpnService.prepare so the probe never takes over a connection
                    // that another app's VPN holds.
                    val vpnActive = cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    if (vpnActive) {
                        // The same text goes into message and lastError so the failure shows both
                        // as status and as an error.
                        AwgProbe.mutable.value = AwgProbeUi(
                            message = "Другое приложение управляет подключением. Отключи его и повтори.",
                            lastError = "Другое приложение управляет подключением. Отключи его и повтори.",
                        )
                        return@Secondary
                    }
                    // A null result means VPN consent is already granted; otherwise the launcher
                    // shows the system consent dialog.
                    val prepare = VpnService.prepare(this@MainActivity)
                    if (prepare == null) startForegroundService(Intent(this@MainActivity, AwgProbeService::class.java).setAction("com.lansaza.android.AWG_PROBE_START"))
                    else launcher.launch(prepare)
                }
            }
        }
    }

    @Composable
    private fun ColumnScope.TransferCheckSection(
        z: Boolean,
        ui: AccountUi,
        ui1: AwgProbeUi,
        fixture: GalleryFixture?,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Создает временную сеть и проверяет TCP/UDP через AWG. Точка доступа не включается.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Disabled while a probe runs so two probes never start at once.
            Secondary("Проверить передачу", z && !ui.busy && !ui1.running) {
                if (fixture != null) return@Secondary
                val port = getSharedPreferences("gateway-test", MODE_PRIVATE)
                    .getInt("port", 0)
                // Port 0 is the default when none is saved. This path has no launcher, so VPN
                // consent must already have been granted.
                if (port == 0 || VpnService.prepare(this@MainActivity) != null) {
                    AwgProbe.mutable.value = AwgProbeUi(message = "Сначала заверши настройку доступа к раздаче.")
                } else {
                    startForegroundService(
                        Intent(this@MainActivity, AwgProbeService::class.java)
                            .setAction("com.lansaza.android.AWG_PROBE_START")
                            .putExtra("gateway_port", port)
                    )
                }
            }
        }
    }
}
