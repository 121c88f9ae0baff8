package com.lansaza.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    private fun runPrimaryAction(
        fixture: GalleryFixture?, sharing: GatewayShareUi, gateway: GatewayModel, activity: MainActivity,
        gatewayState: GatewayState, account: AccountUi, goPrepare: (String) -> Unit, gatewayValid: Boolean,
        bootstrapReady: Boolean, sessions: Int, wifi: WifiSettingsState, journal: AndroidJournal?, scope: ColumnScope,
        permissionLauncher: ManagedActivityResultLauncher<Intent, *>, pendingPermissionPort: MutableState<Int?>,
        pendingPermissionAttempt: MutableState<String?>,
    ) {
        // With a gallery fixture set, the primary action does nothing.
        if (fixture != null) return
        // Branch order sets priority: pending cleanup beats stopping a running share, which beats
        // cancelling a busy gateway. Only the first matching branch runs.
        when {
            sharing.cleanupRequired -> gateway.retryGatewayCleanup()
            sharing.running -> activity.startService(
                Intent(activity, AwgProbeService::class.java).setAction("com.lansaza.android.AWG_PROBE_STOP"),
            )
            gatewayState.busy -> gateway.cancel()
            account.error != null -> goPrepare("account")
            !gatewayValid -> goPrepare("settings")
            // With sessions but no saved Wi-Fi settings, this goes to "console" instead of
            // "prepare".
            !bootstrapReady -> goPrepare(if (sessions > 0 && !wifi.saved) "console" else "prepare")
            else -> {
                // A failed account lookup gives a null account id instead of aborting. With no
                // journal, attempt stays null and the journal calls below are skipped.
                val attempt = journal?.begin(
                    runCatching { AccountRepository.forApp(activity).session()?.accountId }.getOrNull(),
                )
                journal?.event(attempt, "app", "vpn_permission", "begin")
                val manager = activity.getSystemService(ConnectivityManager::class.java)
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                // Another app already holds the VPN connection.
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                    journal?.event(attempt, "app", "vpn_permission", "error", reason = "invalid_state")
                    journal?.finish(attempt, "error", "invalid_state")
                    // Returns before VpnService.prepare, so no permission dialog is shown while
                    // another VPN is active.
                    AwgProbe.mutable.value = AwgProbeUi(
                        false,
                        "Другое приложение управляет подключением. Отключи его и повтори.",
                        "Другое приложение управляет подключением. Отключи его и повтори.",
                    )
                    return
                }
                try {
                    // Returns null when VPN permission is already granted. Otherwise it returns
                    // the system consent intent to launch.
                    val intent = VpnService.prepare(activity)
                    if (intent == null) {
                        journal?.event(attempt, "app", "vpn_permission", "ok")
                        activity.launchSharing(sessions, attempt)
                    } else {
                        // Sessions and attempt are stored before launching, so both are set
                        // whenever the permission result comes back.
                        pendingPermissionPort.value = sessions
                        pendingPermissionAttempt.value = attempt
                        permissionLauncher.launch(intent)
                    }
                } catch (failure: RuntimeException) {
                    // Cleared so a failed prepare leaves no pending permission request behind.
                    pendingPermissionPort.value = null
                    pendingPermissionAttempt.value = null
                    journal?.event(
                        attempt,
                        "app",
                        "vpn_permission",
                        "error",
                        reason = AndroidJournal.exceptionReason(failure),
                    )
                    // Unlike the invalid_state case, no reason is passed here. The reason is only
                    // in the event above.
                    journal?.finish(attempt, "error")
                }
            }
        }
    }
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun regionDropdown(
        scheme: ColorScheme, expanded: Boolean, expandedState: MutableState<Boolean>, anchorEnabled: Boolean,
        region: MutableState<GameRegion>, fixture: GalleryFixture?, activity: MainActivity,
        accounts: AccountModel, scope: ExposedDropdownMenuBoxScope,
    ) {
        val shape = RoundedCornerShape(12.dp)
        Surface(
            shape = shape,
            color = scheme.surface,
            border = BorderStroke(1.dp, if (expanded) scheme.primary else scheme.outline),
        ) {
            // The enabled flag on menuAnchor decides whether tapping the row can open the menu.
            val anchor = with(scope) {
                Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, anchorEnabled)
            }
            Row(
                anchor
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    region.value.label,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Icon(
                    painterResource(R.drawable.ic_chevron),
                    null,
                    Modifier
                        .size(20.dp)
                        .rotate(if (expanded) 270f else 90f),
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expandedState.value = false },
            modifier = with(scope) { Modifier.exposedDropdownSize() },
            offset = DpOffset(0.dp, 8.dp),
            shape = RoundedCornerShape(12.dp),
            containerColor = scheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, scheme.outline),
        ) {
            // Every region is listed. Unavailable ones get the "(скоро)" suffix and are disabled,
            // so they cannot be selected.
            GameRegion.entries.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            if (item.available) item.label else "${item.label} (скоро)",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    onClick = { selectRegion(item, fixture, activity, accounts, expandedState, region) },
                    trailingIcon = { regionTrailingContent(item, region) },
                    enabled = item.available,
                )
            }
        }
    }
}
