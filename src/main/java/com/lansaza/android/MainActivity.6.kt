package com.lansaza.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// This file shows part of the MainActivity class: the Compose cards for the pairing,
// finish-setup and settings steps, and the helpers they use.
// Members used here but declared in other parts:
//   private fun readWindowPort(state: MutableState<String>): String
//   private fun readAndroidCode(state: MutableState<String>): String
//   private fun readMainPort(state: MutableState<String>): String
//   private fun writeWindowPort(state: MutableState<String>, s: String)
//   private fun writeAndroidCode(state: MutableState<String>, s: String)
//   private fun writeMainPort(state: MutableState<String>, s: String)
class MainActivity : ComponentActivity() {
    @Composable
    private fun ColumnScope.pairStepCard(
        scheme: ColorScheme,
        state: GatewayState,
        windowPort: MutableState<String>,
        fixture: GalleryFixture?,
        model: GatewayModel,
        androidCode: MutableState<String>,
    ) {
        Text("2. Свяжи приложение с Android", style = MaterialTheme.typography.titleMedium)
        Text(
            "Открой подключение по коду. Оставь настройки и приложение рядом в двух окнах.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Input is cut to 5 characters, enough for any port up to 65535.
        Field("Порт из окна с кодом", readWindowPort(windowPort), false, !state.busy) { writeWindowPort(windowPort, it.take(5)) }
        // The pairing code field keeps at most 6 characters.
        Field("Код из Android", readAndroidCode(androidCode), true, !state.busy) { writeAndroidCode(androidCode, it.take(6)) }
        Secondary("Связать с Android", !state.busy) {
            // With a gallery fixture the tap does nothing. Otherwise it pairs with the entered
            // port and code, then clears the code field so the same code is not sent again.
            fixture ?: run {
                model.pair(readWindowPort(windowPort), readAndroidCode(androidCode))
                writeAndroidCode(androidCode, "")
            }
        }
    }

    @Composable
    private fun ColumnScope.finishStepCard(
        scheme: ColorScheme,
        state: GatewayState,
        mainPort: MutableState<String>,
        fixture: GalleryFixture?,
        model: GatewayModel,
    ) {
        Text("3. Заверши настройку", style = MaterialTheme.typography.titleMedium)
        Text(
            "Вернись на экран беспроводной отладки. Введи порт из строки IP-адрес и порт.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Field("Порт с основного экрана", readMainPort(mainPort), false, !state.busy) { writeMainPort(mainPort, it.take(5)) }
        Action(if (state.busy) "Отменить" else "Завершить настройку", false) {
            // With a fixture nothing happens. Otherwise the same button cancels a running
            // operation or starts the probe on the main port.
            fixture ?: if (state.busy) model.cancel() else model.probe(readMainPort(mainPort))
        }
    }

    @Composable
    private fun ColumnScope.settingsAccountSection(
        loggedIn: Boolean,
        account: AccountUi,
        fixture: GalleryFixture?,
        flag: Boolean,
        state: GatewayState,
        probe: AwgProbeUi,
        onNavigate: (String) -> Unit,
        accountModel: AccountModel,
        gatewayModel: GatewayModel,
        launcher: ManagedActivityResultLauncher<*, *>,
    ) {
        // A signed-in account with an empty name falls back to a generic label.
        val title = if (loggedIn) account.name.ifEmpty { "Вход выполнен" } else "Вход не выполнен"
        PreferenceRow("Авторизация", title) {
            // Signing in opens the "account" screen even with a fixture; sign-out runs only
            // without one. The button is disabled while the gateway, the account or the probe is
            // busy.
            TextButton(onClick = {
                if (!loggedIn) onNavigate("account")
                else fixture ?: accountModel.logout()
            }, modifier = Modifier.width(96.dp),
                enabled = !state.busy && !account.busy && !probe.running,
                contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(if (loggedIn) "Выйти" else "Войти", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End, style = MaterialTheme.typography.labelLarge)
            }
        }
        // With a fixture the label comes from the account phase rather than the subscription;
        // phases other than the three listed show "Нет данных".
        val sub = if (fixture != null) when (account.phase) {
            AccountPhase.READY -> "Активна"; AccountPhase.INACTIVE -> "Не активна"
            AccountPhase.LOADING_PROFILE -> "Проверяем"; else -> "Нет данных"
        } else when (account.subscription) {
            Subscription.ACTIVE -> "Активна"; Subscription.INACTIVE -> "Не активна"; Subscription.UNKNOWN -> "Нет данных"
        }
        ValueRow("Подписка", sub)
    }
}
