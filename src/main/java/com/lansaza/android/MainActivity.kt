package com.lansaza.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private fun pendingPort(state: MutableState<Int?>): Int? = state.value

    private fun pendingAttempt(state: MutableState<String?>): String? = state.value

    private fun wifiSettingsState(state: MutableState<WifiSettingsState>): WifiSettingsState = state.value

    private fun gameRegion(state: MutableState<GameRegion>): GameRegion = state.value

    private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

    internal fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun pendingTarget(state: MutableState<String>): String = state.value

    private fun isDetailsOpen(state: MutableState<Boolean>): Boolean = state.value

    internal fun setDetailsOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    internal fun currentScreen(state: MutableState<String>): String = state.value

    private fun pendingNote(state: MutableState<String>): String = state.value

    private fun isKeepScreenOn(state: MutableState<Boolean>): Boolean = state.value

    private fun setKeepScreenOn(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun isSharingDialogShown(state: MutableState<Boolean>): Boolean = state.value

    internal fun setSharingDialogShown(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun previousScreen(state: MutableState<String>): String = state.value

    internal fun selectedSection(state: MutableState<String>): String = state.value

    private fun activeCode(state: MutableState<String>): String = state.value

    private fun draftName(state: MutableState<String>): String = state.value

    /**
     * Only a stored port in 1..65535 is shown. The default 0 and any out-of-range value give an
     * empty string, so 8080 becomes "8080" while 0 or 70000 become "".
     */
    private fun savedConnectPort(): String =
        getSharedPreferences("gateway-test", Context.MODE_PRIVATE).getInt("port", 0)
            .takeIf { it in 1..65535 }
            ?.toString()
            ?: ""

    private fun errorText(state: MutableState<String>): String = state.value

    internal fun statusText(state: MutableState<String>): String = state.value

    private fun reportText(state: MutableState<String?>): String? = state.value

    private fun onVpnResult(
        journal: AndroidJournal?,
        pendingPortState: MutableState<Int?>,
        pendingAttemptState: MutableState<String?>,
        result: ActivityResult,
    ) {
        val port = pendingPort(pendingPortState)
        val attempt = pendingAttempt(pendingAttemptState)
        // Both pending values are cleared before branching, so a later permission result can never
        // reuse this share's port or attempt id.
        setPendingPort(pendingPortState, null)
        setPendingAttempt(pendingAttemptState, null)
        if (port == null) {
            // Without a pending share the permission was requested for the AWG probe.
            if (result.resultCode != Activity.RESULT_OK) return
            // The probe service is started only after the user grants permission. A denial on this
            // path ends silently with no journal entry.
            startForegroundService(
                Intent(this, AwgProbeService::class.java)
                    .setAction("com.lansaza.android.AWG_PROBE_START"),
            )
            return
        }
        // A granted permission goes straight on to sharing on the saved port. A refusal is
        // journaled with the raw result code and closes the attempt as an error.
        if (result.resultCode == Activity.RESULT_OK) {
            journal?.event(attempt, "app", "vpn_permission", "ok")
            launchSharing(port, attempt)
        } else {
            journal?.event(
                attempt,
                "app",
                "vpn_permission",
                "error",
                result.resultCode.toLong(),
                "permission_denied",
            )
            journal?.finish(attempt, "error", "permission_denied")
        }
    }

    private fun DisposableEffectScope.observeAccountResume(
        owner: LifecycleOwner,
        fixture: GalleryFixture?,
        model: AccountModel,
    ): DisposableEffectResult {
        // Restore runs only on real resumes without a gallery fixture, so fixtures keep their
        // fixed account state.
        val observer = LifecycleEventObserver { _, event ->
            if (fixture == null && event == Lifecycle.Event.ON_RESUME) {
                Diagnostics.forApp(this@MainActivity).supportResume()
                model.restore()
            }
        }
        owner.lifecycle.addObserver(observer)
        // The observer is removed when the effect leaves composition, so a disposed screen gets no
        // more resume callbacks.
        return onDispose { owner.lifecycle.removeObserver(observer) }
    }

    private fun editWifiSettings(
        fixture: GalleryFixture?,
        model: GatewayModel,
        state: MutableState<WifiSettingsState>,
        value: WifiSettings,
    ) {
        // With a fixture the edit stays in local state, marked unsaved with any error cleared.
        // Otherwise the gateway model owns the change.
        if (fixture != null) {
            setWifiSettingsState(
                state,
                wifiSettingsState(state).copy(wifi = value, saved = false, error = null),
            )
        } else {
            model.editWifi(value)
        }
    }

    private fun onKeepScreenOnChange(
        fixture: GalleryFixture?,
        prefs: SharedPreferences,
        state: MutableState<Boolean>,
        enabled: Boolean,
    ) {
        // The switch always updates at once, but the choice is written to preferences only outside
        // fixtures.
        setKeepScreenOn(state, enabled)
        if (fixture == null) {
            prefs.edit().putBoolean("keep_screen_on_sharing", enabled).apply()
        }
    }

    private fun DisposableEffectScope.keepScreenOnEffect(
        fixture: GalleryFixture?,
        share: GatewayShareUi,
        keepScreenOnState: MutableState<Boolean>,
    ): DisposableEffectResult {
        // The screen is kept on only while sharing runs and the user has opted in. Every other
        // case clears the flag.
        if (fixture == null && isKeepScreenOn(keepScreenOnState) && share.running) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Clearing again on dispose keeps the flag from outliving this effect.
        return onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    private fun onReportSaved(
        scope: CoroutineScope,
        reportState: MutableState<String?>,
        model: GatewayModel,
        statusState: MutableState<String>,
        uri: Uri?,
    ) {
        val pending = reportText(reportState)
        // The pending text is dropped even when the picker returns no uri, so a cancelled save
        // discards it.
        setReportText(reportState, null)
        if (uri != null) {
            scope.launch {
                val saved = withContext(Dispatchers.IO) {
                    runCatching {
                        // A null stream throws here and is caught by runCatching, so it counts as
                        // a failed save like any write error.
                        contentResolver.openOutputStream(uri)!!.use { output ->
                            output.write((pending ?: model.diagnostics.report()).toByteArray())
                        }
                    }.isSuccess
                }
                setStatusText(
                    statusState,
                    if (saved) "Отчет сохранен" else "Не удалось сохранить отчет",
                )
            }
        }
    }

    private fun copyReport(
        fixture: GalleryFixture?,
        statusState: MutableState<String>,
        model: GatewayModel,
    ) {
        // Fixtures only show the status. Nothing is placed on the clipboard.
        if (fixture != null) {
            setStatusText(statusState, "Отчет скопирован")
        } else {
            // Any clipboard failure is turned into a status message instead of escaping.
            runCatching {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("Отчет Го катку?", model.diagnostics.report()),
                )
            }.onSuccess {
                setStatusText(statusState, "Отчет скопирован")
            }.onFailure {
                setStatusText(statusState, "Не удалось скопировать отчет")
            }
        }
    }

    private fun saveReport(
        fixture: GalleryFixture?,
        launcher: ManagedActivityResultLauncher<String, Uri?>,
        statusState: MutableState<String>,
    ) {
        if (fixture != null) {
            setStatusText(statusState, "Отчет сохранен")
        } else {
            // The name is only a suggestion for the document picker. The chosen uri comes back
            // through the launcher.
            launcher.launch("lansaza-android-report.json")
        }
    }

    private fun navigateBack(
        fixture: GalleryFixture?,
        model: AccountModel,
        screenState: MutableState<String>,
        previousState: MutableState<String>,
        statusState: MutableState<String>,
    ) {
        // Leaving the account screen cancels an unfinished login, but only outside fixtures.
        if (fixture == null && currentScreen(screenState) == "account") {
            model.cancelLogin()
        }
        // Account and licenses go back to settings. Prepare goes back to settings only if it was
        // opened from there. Every other screen goes home.
        setCurrentScreen(
            screenState,
            if (currentScreen(screenState) in listOf("account", "licenses") ||
                (currentScreen(screenState) == "prepare" && previousScreen(previousState) == "settings")
            ) "settings" else "home",
        )
        setStatusText(statusState, "")
    }

    @Composable
    private fun MainScreen(
        state: GatewayState,
        activeAccount: AccountUi,
        awgProbe: AwgProbeUi,
        fixture: GalleryFixture?,
        colors: ColorScheme,
        shareUi: State<GatewayShareUi>,
        probeUi: State<AwgProbeUi>,
        pendingPortState: MutableState<Int?>,
        statusState: MutableState<String>,
        analyticsConsent: Boolean,
        openPanel: MutableState<Boolean>,
        onWifiToggle: () -> Unit,
        openPanelChange: (Boolean) -> Unit,
        retentionMessage: MutableState<String>,
        scrollState: ScrollState,
        sessionMetrics: SessionMetricsUi,
        share: GatewayShareUi,
        wifiSettings: WifiSettings,
        wifiState: WifiSettingsState,
        onWifiSettingsChanged: (WifiSettings) -> Unit,
        account: AccountModel,
        testing: Boolean,
        onCancelTest: () -> Unit,
        onRunTest: () -> Unit,
        wifiEnabled: Boolean,
        gateway: GatewayModel,
        journal: AndroidJournal?,
        pendingAction: MutableState<String>,
        saveReportLauncher: ManagedActivityResultLauncher<String, Uri?>,
        isMiui: Boolean,
        captivePortal: MutableState<Boolean>,
        hotspotEnabled: MutableState<Boolean>,
        codeDraft: MutableState<String>,
        diagnosticConsentVersion: MutableState<String>,
        hotspotReminderAcknowledged: MutableState<Boolean>,
        hotspotProbeRunning: MutableState<Boolean>,
        permissionRationale: MutableState<String>,
        trafficLink: MutableState<String>,
        vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        sharingDialogShown: MutableState<Boolean>,
        privacyLink: MutableState<String>,
        prefs: SharedPreferences,
        onProduction: (String) -> Unit,
        connectStatus: MutableState<String>,
        scope: CoroutineScope,
        typography: Typography,
        uiState: MutableState<String>,
    ) {
        // A pending port means a VPN permission request is still open, so it counts as busy like a
        // running share, a needed cleanup or a running probe.
        val cleanupBusy = shareUi.value.running ||
            shareUi.value.cleanupRequired ||
            probeUi.value.running ||
            pendingPort(pendingPortState) != null
        // Navigation is allowed only when nothing is busy and neither the gateway nor the probe
        // reports an error.
        val navigationReady = !cleanupBusy && !state.busy && !activeAccount.busy &&
            state.error == null && awgProbe.error == null
        val appUpdate = appUpdateAction(fixture == null, navigationReady)
        val host = remember { SnackbarHostState() }
        // Keyed on the text, so a new status restarts the effect and cancels a snackbar that is
        // still waiting.
        LaunchedEffect(statusText(statusState)) {
            if (fixture == null && statusText(statusState).isNotEmpty()) {
                host.showSnackbar(statusText(statusState))
                // The status is cleared only after the snackbar is dismissed, which lets the same
                // message show again later. With a fixture the text is left in place.
                setStatusText(statusState, "")
            }
        }
        Scaffold(
            topBar = {
                topBarContent(
                    colors,
                    analyticsConsent,
                    openPanel,
                    onWifiToggle,
                    openPanelChange,
                    retentionMessage,
                )
            },
            snackbarHost = { SnackbarHost(host) },
            containerColor = colors.background,
        ) { padding ->
                mainContent(
                    state,
                    awgProbe,
                    scrollState,
                    sessionMetrics,
                    colors,
                    share,
                    wifiSettings,
                    wifiState,
                    onWifiSettingsChanged,
                    activeAccount,
                    openPanel,
                    fixture,
                    this@MainActivity,
                    account,
                    testing,
                    onCancelTest,
                    analyticsConsent,
                    onRunTest,
                    wifiEnabled,
                    gateway,
                    openPanelChange,
                    journal,
                    pendingPortState,
                    pendingAction,
                    saveReportLauncher,
                    isMiui,
                    captivePortal,
                    hotspotEnabled,
                    codeDraft,
                    diagnosticConsentVersion,
                    hotspotReminderAcknowledged,
                    hotspotProbeRunning,
                    permissionRationale,
                    trafficLink,
                    retentionMessage,
                    vpnPermissionLauncher,
                    sharingDialogShown,
                    privacyLink,
                    prefs,
                    onProduction,
                    connectStatus,
                    appUpdate,
                    cleanupBusy,
                    navigationReady,
                    scope,
                    typography,
                    uiState,
                    statusState,
                    padding,
                )
        }
    }
}
