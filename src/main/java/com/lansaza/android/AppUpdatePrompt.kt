/*
 * Runs an app-update prompt whose state lives in remembered Compose states: an automatic check
 * when first composed, a dialog drawn only while the caller reports idle, and a
 * download-then-install button. checkForUpdate resets and fills the selected update, status text
 * and visibility, and is guarded by the checking and downloading flags. The button handler
 * downloads through the client or reuses an earlier file, then installUpdate starts the installer
 * only when the gateway and probe are idle and the screen is resumed. The returned lambda starts a
 * manual check; null means the feature is disabled.
 */
package com.lansaza.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun appUpdateAction(enabled: Boolean, idle: Boolean): (() -> Unit)? {
    // When disabled, no state is remembered, no check runs and callers get no action.
    if (!enabled) return null
    val context = LocalContext.current
    val client = remember(context) { AppUpdateClient(context) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Click handlers and the download coroutine read this holder, so they see the latest idle
    // value rather than the one captured when they were created.
    val canInterrupt = rememberUpdatedState(idle)
    val selected = remember { mutableStateOf<AppUpdate?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val visible = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    // Caches the downloaded file across taps; each new check clears it so a file from an older
    // result is not reused.
    val downloaded = remember { mutableStateOf<File?>(null) }

    // Keyed on client, so the automatic check runs once per context and opens the dialog only if
    // an update is found.
    LaunchedEffect(client) {
        checkForUpdate(client, checking, downloading, selected, downloaded, status, visible, manual = false)
    }
    // While not idle the dialog is not drawn, but visible stays set, so it reappears once idle
    // returns.
    if (visible.value && idle) {
        val update = selected.value
        AppDialog(if (update == null) "Обновления" else "Доступно обновление", { if (!downloading.value) visible.value = false }) {
            Text(status.value ?: if (update == null) "" else "Версия ${update.versionName}")
            if (update != null) {
                Action(if (downloading.value) "Скачиваем" else if (downloaded.value != null) "Установить" else "Скачать и установить", !downloading.value) {
                    // Idle is checked again because the tap can arrive after the state changed.
                    if (!canInterrupt.value || downloading.value) return@Action
                    // Without install permission it opens the system settings screen and stops;
                    // the user taps again after granting it.
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        status.value = "Разреши установку для «Го катку?», затем вернись сюда."
                        if (runCatching {
                                context.startActivity(
                                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                        .setData(Uri.parse("package:${context.packageName}")),
                                )
                            }.isFailure) status.value = "Не удалось открыть настройки установки."
                        return@Action
                    }
                    downloading.value = true
                    status.value = null
                    scope.launch {
                        try {
                            // A file that still exists is reused, so a tap after an install that
                            // was deferred skips the download.
                            val file = downloaded.value?.takeIf(File::isFile) ?: client.download(update)
                            downloaded.value = file
                            // False means conditions blocked the installer; the file is kept and
                            // the button then offers to install.
                            if (!installUpdate(lifecycle, context, client, visible, canInterrupt, file)) {
                                status.value = "Обновление скачано."
                            }
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so a cancelled scope is not reported as a
                            // download failure.
                            throw error
                        } catch (_: Exception) {
                            status.value = "Не удалось скачать или открыть обновление. Попробуй еще раз."
                        } finally {
                            // Runs on every outcome so the buttons are re-enabled.
                            downloading.value = false
                        }
                    }
                }
                Secondary("Позже", !downloading.value) { visible.value = false }
            } else if (!checking.value) {
                Secondary("Проверить еще раз") {
                    scope.launch { checkForUpdate(client, checking, downloading, selected, downloaded, status, visible, manual = true) }
                }
            }
        }
    }
    return { scope.launch { checkForUpdate(client, checking, downloading, selected, downloaded, status, visible, manual = true) } }
}

// Opens the installer only while the dialog is shown and nothing else would be interrupted.
private fun installUpdate(
    lifecycle: Lifecycle,
    context: Context,
    client: AppUpdateClient,
    visible: MutableState<Boolean>,
    canInterrupt: State<Boolean>,
    file: File,
): Boolean {
    // The gateway state is read once so both of its flags are checked from the same snapshot.
    val gateway = GatewayShare.state.value
    if (visible.value && canInterrupt.value && !gateway.running && !gateway.cleanupRequired &&
        !AwgProbe.state.value.running && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        context.startActivity(client.installer(file))
        visible.value = false
        return true
    }
    return false
}

private suspend fun checkForUpdate(
    client: AppUpdateClient,
    checking: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    selected: MutableState<AppUpdate?>,
    downloaded: MutableState<File?>,
    status: MutableState<String?>,
    visible: MutableState<Boolean>,
    manual: Boolean,
) {
    // While busy, even a manual call does nothing and does not open the dialog.
    if (checking.value || downloading.value) return
    checking.value = true
    selected.value = null
    downloaded.value = null
    status.value = if (manual) "Проверяем обновления" else null
    // A manual check shows the dialog at once with progress text; an automatic one stays hidden
    // unless an update is found.
    if (manual) visible.value = true
    try {
        selected.value = client.check()
        if (selected.value != null) {
            // The progress text gives way to the version line.
            status.value = null
            visible.value = true
        } else if (manual) {
            status.value = "У тебя последняя версия."
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Failures of the automatic check stay silent.
        if (manual) status.value = "Не удалось проверить обновления. Попробуй еще раз."
    } finally {
        checking.value = false
    }
}
