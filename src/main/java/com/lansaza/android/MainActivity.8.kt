package com.lansaza.android

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Composable settings sections: a switch row, a section of preference rows,
// and a section of gateway status values.
class MainActivity : ComponentActivity() {

    @Composable
    private fun ColumnScope.settingsSwitchRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, scheme: ColorScheme) {
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
                .heightIn(min = 76.dp)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) lets the texts take the remaining width, keeping the switch at the row's
            // end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text("Не выключать экран", style = MaterialTheme.typography.titleSmall)
                Text("Пока открыто приложение и идет раздача", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // The whole row handles toggling, so the switch itself has no callback.
            Switch(checked = checked, onCheckedChange = null)
        }
    }

    @Composable
    private fun ColumnScope.settingsSection(onCheckForUpdates: (() -> Unit)?, onNavigate: (String) -> Unit, updateBusy: Boolean, updateAvailable: Boolean) {
        ValueRow("Версия", "0.2.0-beta.32")
        // With a null callback the divider and the update row are both omitted, so no stray
        // divider follows the version row.
        onCheckForUpdates?.let {
            InsetDivider()
            // The row stays visible but is disabled with no click handler unless an update is
            // available; updateBusy only changes the trailing label and never disables the row.
            PreferenceRow("Проверить обновления", trailingLabel = if (updateBusy) "После остановки" else null, enabled = updateAvailable, onClick = if (updateAvailable) it else null)
        }
        InsetDivider()
        // remember keeps the same lambda across recompositions until onNavigate changes, so
        // PreferenceRow is not handed a new onClick each time.
        PreferenceRow("Лицензии", onClick = remember(onNavigate) { { onNavigate("licenses") } })
    }

    @Composable
    private fun ColumnScope.gatewaySection(gatewayState: GatewayState, gatewayUi: GatewayShareUi) {
        ValueRow("Ядро AWG", gatewayState.awgVersion)
        InsetDivider()
        ValueRow("Подготовка", "Встроенный ADB")
        InsetDivider()
        // The status depends only on gatewayUi.ready.
        ValueRow("Раздача", if (gatewayUi.ready) "Работает" else "Остановлена")
    }

}
