package com.lansaza.android

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MainActivity : ComponentActivity() {

    @Composable
    private fun RegionCheckMark(region: GameRegion, state: MutableState<GameRegion>) {
        if (region == selectedRegion(state)) {
            AppIcon(R.drawable.ic_check, null)
        }
    }

    private fun onRegionPicked(
        region: GameRegion,
        fixture: GalleryFixture?,
        model: AccountModel,
        pickerVisible: MutableState<Boolean>,
        selected: MutableState<GameRegion>,
    ) {
        // The picker closes even when the same region is picked again. Saving and the model update
        // run only on a real change.
        setPickerVisible(pickerVisible, false)
        if (region != selectedRegion(selected)) {
            setSelectedRegion(selected, region)
            // A gallery fixture only previews the screen, so nothing is persisted.
            if (fixture == null) {
                region.save(this)
                model.regionChanged()
            }
        }
    }

    private fun onAddressInput(s: String, state: MutableState<String>) {
        setAddress(state, s)
    }

    private fun onWifiAddressChanged(onChange: (WifiSettings) -> Unit, settings: WifiSettings, value: String) {
        onChange(settings.copy(address = value))
    }

    private fun onWifiPairingCodeChanged(onChange: (WifiSettings) -> Unit, settings: WifiSettings, value: String) {
        onChange(settings.copy(pairingCode = value))
    }

    private fun onSaveWifi(fixture: GalleryFixture?, model: GatewayModel, state: MutableState<WifiSettingsState>) {
        if (fixture != null) {
            // A preview only flags the state as saved locally and never reaches the model.
            setWifiState(state, wifiState(state).copy(saved = true))
        } else {
            model.saveWifi()
        }
    }

    @Composable
    private fun ColumnScope.AccountCardContent(ui: AccountUi, fixture: GalleryFixture?) {
        val copy = accountCopy(ui, fixture != null)
        StableText(copy.first, accountCopies.map { it.first }, MaterialTheme.typography.titleMedium)
        // An error replaces the body text but leaves the title.
        StableText(ui.error ?: copy.second, accountCopies.map { it.second }, MaterialTheme.typography.bodyLarge)
    }

    private fun onLoginClick(fixture: GalleryFixture?, ui: AccountUi, model: AccountModel) {
        if (fixture == null) {
            // In the WAITING phase the login already in progress is reopened instead of starting a
            // new one.
            if (ui.phase == AccountPhase.WAITING) {
                model.openLogin(::openLogin)
            } else {
                model.startLogin(::openLogin)
            }
        }
    }

    @Composable
    private fun ColumnScope.DeveloperSettingsRow(fixture: GalleryFixture?) {
        PreferenceRow(
            "Параметры разработчика",
            "Включи беспроводную отладку",
            maxLines = 2,
            onClick = { openDeveloperSettings(fixture) },
        )
    }

    private fun openDeveloperSettings(fixture: GalleryFixture?) {
        if (fixture == null) {
            // Opens the developer settings next to the app in split-screen; falls back to the main settings.
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
                )
            }.onFailure {
                // The fallback has no launch flags, so it opens in this task instead of a side
                // window.
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    @Composable
    private fun ColumnScope.PairingCardContent(
        scheme: ColorScheme,
        state: GatewayState,
        pairPort: MutableState<String>,
        fixture: GalleryFixture?,
        model: GatewayModel,
        pairCode: MutableState<String>,
    ) {
        Text("Сопряжение", style = MaterialTheme.typography.titleMedium)
        Text(
            "Открой сопряжение по коду. Оставь настройки и приложение рядом в двух окнах.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Field(
            "Порт сопряжения",
            pairPortText(pairPort),
            enabled = !state.busy,
            onChange = { setPairPort(pairPort, it.take(5)) },
        )
        Field(
            "Код из настроек",
            pairCodeText(pairCode),
            true,
            !state.busy,
            { setPairCode(pairCode, it.take(6)) },
        )
        Secondary("Выполнить сопряжение", !state.busy, { onPairClick(fixture, model, pairPort, pairCode) })
    }

    private fun onPairClick(
        fixture: GalleryFixture?,
        model: GatewayModel,
        pairPort: MutableState<String>,
        pairCode: MutableState<String>,
    ) {
        // In a gallery preview nothing is sent and the typed code is kept.
        if (fixture != null) return
        model.pair(pairPortText(pairPort), pairCodeText(pairCode))
        // The code is read into the pair call before it is cleared. The port stays filled, so a
        // retry needs only a new code.
        setPairCode(pairCode, "")
    }

    @Composable
    private fun ColumnScope.ProbeCardContent(
        scheme: ColorScheme,
        state: GatewayState,
        probePort: MutableState<String>,
        fixture: GalleryFixture?,
        model: GatewayModel,
    ) {
        Text("Проверка доступа", style = MaterialTheme.typography.titleMedium)
        Text(
            "На основном экране беспроводной отладки найди порт подключения. Он отличается от порта сопряжения.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Field(
            "Порт подключения",
            probePortText(probePort),
            enabled = !state.busy,
            onChange = { setProbePort(probePort, it.take(5)) },
        )
        // While busy, the same button cancels the running probe, and the port field is disabled.
        Action(
            if (state.busy) "Отменить" else "Проверить доступ",
            onClick = {
                if (fixture == null) {
                    if (state.busy) {
                        model.cancel()
                    } else {
                        model.probe(probePortText(probePort))
                    }
                }
            },
        )
    }

    private fun openDeveloperSettingsFromCard(fixture: GalleryFixture?) {
        if (fixture == null) {
            // Same flow as the preference row. runCatching also catches a failed adjacent launch,
            // and the fallback then opens the main settings.
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
                )
            }.onFailure {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }
}
