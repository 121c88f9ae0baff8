package com.lansaza.android

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Part of MainActivity. This section holds the composable building blocks for the
// profile add/remove button, the account failure action and the theme selection row.
//
// Members used here and declared in other parts:
//   private fun openCabinet(path: String) (has a default path)
class MainActivity : ComponentActivity() {
    @Composable
    private fun GatewayActionButton(
        gw: GatewayState, ui: AccountUi, awg: AwgProbeUi, fixture: GalleryFixture?, hasProfile: Boolean,
        gwModel: GatewayModel, isRu: Boolean,
        confPicker: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>
    ) {
        // Any running gateway, account or probe operation disables the button, so a profile cannot
        // be added or removed while another operation is still in progress.
        val devToolsBusy = gw.busy || ui.busy || awg.running
        TextButton(
            modifier = Modifier.width(128.dp),
            enabled = !devToolsBusy,
            onClick = {
                if (fixture == null) {
                    // With a gallery fixture the click does nothing. Otherwise an existing profile
                    // is deleted, or the picker opens and accepts any file type.
                    if (hasProfile) gwModel.deleteProfile(isRu)
                    else confPicker.launch(arrayOf("*/*"))
                }
            },
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) {
            Text(
                if (hasProfile) "Удалить" else "Добавить",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

    private fun runCabinetAction(fixture: GalleryFixture?, ui: AccountUi, act: MainActivity, accountModel: AccountModel) {
        // A gallery fixture never opens the cabinet and never changes account state.
        if (fixture != null) return
        // Only the listed failure codes get a specific action. Any other code, including null,
        // falls through to retry.
        when (ui.failureCode) {
            "update_required" -> act.openCabinet("/app")
            "slot_occupied" -> act.openCabinet("/cabinet/vpn-slot")
            "trial_used" -> act.openCabinet()
            "device_conflict" -> accountModel.logout()
            else -> accountModel.retry()
        }
    }

    @Composable
    private fun ThemeSettingsRow(
        menu: ExposedDropdownMenuBoxScope,
        c: ColorScheme,
        theme: MutableState<String>,
        menuExpanded: MutableState<Boolean>,
    ) {
        Row(
            modifier = with(menu) {
                Modifier.fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp)
            },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take the spare width, pushing the value and chevron to
            // the row's end.
            Text(
                "Тема",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                themeLabel(theme.value),
                color = c.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Chevron points up while the menu is open and down while it is closed
            Icon(
                painter = painterResource(R.drawable.ic_chevron),
                contentDescription = null,
                modifier = Modifier.size(20.dp).rotate(if (menuExpanded.value) 270f else 90f),
                tint = c.onSurfaceVariant,
            )
        }
    }

    @Composable
    private fun androidThemeMenuItem(mode: String, theme: MutableState<String>) {
        // The check mark appears only beside the currently selected mode.
        if (theme.value == mode) {
            AppIcon(
                resId = R.drawable.ic_check,
                contentDescription = "Выбрано",
            )
        }
    }

    private fun selectAndroidTheme(
        mode: String,
        fixture: GalleryFixture?,
        prefs: SharedPreferences,
        theme: MutableState<String>,
        menuExpanded: MutableState<Boolean>,
    ) {
        theme.value = mode
        // The choice is persisted only when there is no fixture. apply() writes asynchronously,
        // but the in-memory theme is already updated above.
        if (fixture == null) prefs.edit().putString("theme", mode).apply()
        menuExpanded.value = false
    }
}
