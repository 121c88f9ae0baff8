/*
 * Runs the app's single Compose UI, which switches among named screens ("home", "account",
 * "prepare", "console", "settings", "licenses") kept in a saveable string. onCreate gets the
 * account and gateway view models, the journal and the preferences. It creates every state holder
 * and result launcher inside setContent and passes them as parameters through MainScreen to
 * renderContent, which draws the current screen and the error dialog. User actions go back as
 * calls on the two models or as start and stop intents to AwgProbeService. The share path opens a
 * journal attempt, checks VPN consent, and keeps the port and attempt in pending state until
 * onVpnResult uses them. Many handlers take a GalleryFixture and skip model calls, storage writes
 * and intents when it is non-null; onCreate passes null, so the live branches run.
 */
package com.lansaza.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the whole UI and the helpers that need an Activity context to open pages, read preferences
 * or start AwgProbeService.
 */
class MainActivity : ComponentActivity() {

    /**
     * Every UI state holder is created inside setContent and passed down explicitly, and helpers
     * receive the MutableState they touch, so the activity holds no UI fields of its own. Only
     * screen, previous and tab use rememberSaveable and survive recreation; the other holders are
     * rebuilt from preferences or defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The viewModels delegates are lazy and scoped to this activity, so both models outlive
        // configuration changes and are first used inside the composition.
        val accounts: AccountModel by viewModels()
        val gateway: GatewayModel by viewModels()
        val journal = AndroidJournal.get(this)
        // This "settings" file holds the theme and keep-screen-on choices; the saved gateway port
        // is read separately from the "gateway-test" file elsewhere in this class.
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        setContent {
            val scope = rememberCoroutineScope()
            // The screen key selects the branch in renderContent; previous is written only by the
            // navigation lambda passed to MainScreen and read only by navigateBack.
            val screen = rememberSaveable { mutableStateOf("home") }
            val previous = rememberSaveable { mutableStateOf("home") }
            val tab = rememberSaveable { mutableStateOf("general") }
            // Status uses plain remember, so a pending message is lost on recreation. MainScreen
            // shows it as a snackbar, and ReportDialogContent matches its exact text to relabel
            // its save and copy buttons.
            val status = remember { mutableStateOf("") }
            // A missing key yields "system", and the elvis also covers a null stored string. Any
            // stored value other than "dark" or "light" follows the system setting below.
            val themeMode = remember { mutableStateOf(prefs.getString("theme", "system") ?: "system") }
            val themeMenu = remember { mutableStateOf(false) }
            val regionMenu = remember { mutableStateOf(false) }
            // The region is read from storage once per composition; later changes go through
            // onRegionPicked, which updates this state and saves it.
            val region = remember { mutableStateOf(GameRegion.selected(this)) }
            val consoleType = remember { mutableStateOf("playstation") }
            val showPassword = remember { mutableStateOf(false) }
            // Only the fixture branches of editWifiSettings and onSaveWifi change wifiLocal. The
            // live screens read Wi-Fi values from gateway.wifiSettings instead.
            val wifiLocal = remember { mutableStateOf(WifiSettingsState()) }
            // These hold the raw text of the pairing and connect fields. The connect port starts
            // from the saved port, so after an earlier setup the finish step is already filled in.
            val pairingPort = remember { mutableStateOf("") }
            val pairingCode = remember { mutableStateOf("") }
            val connectPort = remember { mutableStateOf(savedConnectPort()) }
            val keepScreenOn = remember { mutableStateOf(prefs.getBoolean("keep_screen_on_sharing", false)) }
            // pendingPort and pendingAttempt are non-null only from the moment runPrimaryAction
            // launches the VPN consent dialog until onVpnResult reads the result. A null port
            // there marks the request as coming from the AWG check.
            val pendingPort = remember { mutableStateOf<Int?>(null) }
            val pendingAttempt = remember { mutableStateOf<String?>(null) }
            // Holds the report id that the next save-to-file should write. ReportDialogContent
            // sets it before calling saveReport, and onReportSaved clears it.
            val pendingReport = remember { mutableStateOf<String?>(null) }
            val scroll = rememberScrollState()
            // collectAsState recomposes on each emission. share and probe stay State objects
            // rather than delegated values, because MainScreen reads their current value itself
            // when it computes cleanupBusy.
            val state by gateway.state.collectAsState()
            val account by accounts.state.collectAsState()
            val wifi by gateway.wifiSettings.collectAsState()
            val metrics by SessionMetrics.state.collectAsState()
            val share = GatewayShare.state.collectAsState()
            val probe = AwgProbe.state.collectAsState()
            // One launcher serves both the share flow and the AWG check, because an
            // activity-result launcher must be registered during composition. onVpnResult tells
            // the two apart by the pending port.
            val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onVpnResult(journal, pendingPort, pendingAttempt, it)
            }
            // The contract's input is the suggested file name, and its result is null when the
            // user cancels; onReportSaved handles both cases.
            val reportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
                onReportSaved(scope, pendingReport, gateway, status, it)
            }
            // The picker result is null on cancel, which the let skips; a chosen document goes
            // straight to the gateway model's import.
            val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                uri?.let(gateway::importProfile)
            }
            val owner = LocalLifecycleOwner.current
            // Keyed on the lifecycle owner, so a new owner disposes the old observer and registers
            // a fresh one.
            DisposableEffect(owner) { observeAccountResume(owner, null, accounts) }
            // Keyed on the share's running flag and the user's choice. Changing either disposes
            // the previous effect, which clears the window flag, and then recomputes the flag.
            DisposableEffect(share.value.running, keepScreenOn.value) { keepScreenOnEffect(null, share.value, keepScreenOn) }
            // Runs once when the content first composes, not on recomposition; both calls receive
            // a null fixture.
            LaunchedEffect(Unit) {
                syncFeedbackFromFixture(null, status)
                restoreAccountIfNoFixture(null, accounts)
            }
            // Restarts each time the screen or the settings tab changes. It gets the shared scroll
            // state and the open flags of the password reveal, the region menu and the theme menu.
            LaunchedEffect(screen.value, tab.value) { resetPanelsOnScroll(scroll, screen, showPassword, regionMenu, tab, themeMenu) }
            // Restarts when share readiness, the account phase or the subscription changes, so the
            // refresh check runs again after each of these transitions.
            LaunchedEffect(share.value.ready, account.phase, account.subscription) {
                refreshAfterActivationIfReady(null, share.value, account, accounts)
            }
            // Restarts whenever the probe state or the cleanup flag changes. The screen state is
            // passed so the handler can switch screens.
            LaunchedEffect(probe.value, share.value.cleanupRequired) { handleProbeError(null, share.value, probe.value, accounts, screen) }
            // The same lambda serves the system back gesture and the top bar's back arrow, so both
            // cancel a login and pick the same destination.
            val back = { navigateBack(null, accounts, screen, previous, status) }
            // Disabled on the home screen, so system back there falls through to the default
            // behavior and leaves the activity.
            BackHandler(screen.value != "home", back)
            // themeMode is read here, so a write from selectTheme recomposes this block and
            // switches the color scheme at once.
            val dark = when (themeMode.value) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = appColors(dark), typography = appTypography()) {
                // Arguments are positional and must match MainScreen's parameter order. The
                // navigation lambda copies the current screen into previous before switching,
                // which navigateBack uses to return from prepare to settings. preparationReady is
                // true only when the gateway preparation equals READY.
                MainScreen(
                    state, account, probe.value, null, MaterialTheme.colorScheme, share, probe, pendingPort, status,
                    BuildConfig.SHOW_DEVELOPER_TOOLS, screen, back, { previous.value = screen.value; screen.value = it }, tab,
                    scroll, metrics, share.value, wifi.draft, wifi, { editWifiSettings(null, gateway, wifiLocal, it) },
                    accounts, account.authenticated, { saveReport(null, reportLauncher, status) },
                    { copyReport(null, status, gateway) }, state.preparation == Preparation.READY, gateway, journal,
                    pendingAttempt, importLauncher, false, regionMenu, region, consoleType, showPassword, wifiLocal,
                    pairingPort, pairingCode, connectPort, vpnLauncher, themeMenu, themeMode, prefs, keepScreenOn.value,
                    { onKeepScreenOnChange(null, prefs, keepScreenOn, it) }, scope, MaterialTheme.typography, pendingReport,
                )
            }
        }
    }

    /**
     * Passed as a URL callback to AccountModel.startLogin and openLogin. A URL that
     * AppEndpoint.validApprovalUrl rejects is dropped and nothing opens.
     */
    internal fun openLogin(url: String) {
        if (!AppEndpoint.validApprovalUrl(url)) return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Appends the path to AppEndpoint.origin. runCatching swallows a failure to start the view
     * intent, so with no handler app the tap has no visible effect.
     */
    private fun openCabinet(path: String = "/cabinet") {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppEndpoint.origin + path)))
        }
    }

    /**
     * This and the one-line accessors below each read or write exactly one MutableState and add no
     * logic. A write through any setter recomposes every reader of that state.
     */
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
     * Reads "port" from the "gateway-test" preferences, where 0 means unset, and keeps it only
     * inside the TCP range 1..65535. For example 5555 gives "5555", while 0 or 70000 gives an
     * empty string, leaving the field blank.
     */
    private fun savedConnectPort(): String =
        getSharedPreferences("gateway-test", Context.MODE_PRIVATE).getInt("port", 0)
            .takeIf { it in 1..65535 }
            ?.toString()
            ?: ""

    private fun errorText(state: MutableState<String>): String = state.value

    internal fun statusText(state: MutableState<String>): String = state.value

    private fun reportText(state: MutableState<String?>): String? = state.value

    private fun setPendingPort(state: MutableState<Int?>, value: Int?) { state.value = value }

    private fun setPendingAttempt(state: MutableState<String?>, value: String?) { state.value = value }

    private fun setWifiSettingsState(state: MutableState<WifiSettingsState>, value: WifiSettingsState) { state.value = value }

    private fun setReportText(state: MutableState<String?>, value: String?) { state.value = value }

    private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }

    private fun setCurrentScreen(state: MutableState<String>, value: String) { state.value = value }

    private fun selectedRegion(state: MutableState<GameRegion>): GameRegion = state.value

    private fun setSelectedRegion(state: MutableState<GameRegion>, value: GameRegion) { state.value = value }

    private fun setPickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun setAddress(state: MutableState<String>, value: String) { state.value = value }

    private fun wifiState(state: MutableState<WifiSettingsState>): WifiSettingsState = state.value

    private fun setWifiState(state: MutableState<WifiSettingsState>, value: WifiSettingsState) { state.value = value }

    private fun pairPortText(state: MutableState<String>): String = state.value

    private fun pairCodeText(state: MutableState<String>): String = state.value

    private fun probePortText(state: MutableState<String>): String = state.value

    private fun setPairPort(state: MutableState<String>, value: String) { state.value = value }

    private fun setPairCode(state: MutableState<String>, value: String) { state.value = value }

    private fun setProbePort(state: MutableState<String>, value: String) { state.value = value }

    private fun readWindowPort(state: MutableState<String>): String = state.value

    private fun readAndroidCode(state: MutableState<String>): String = state.value

    private fun readMainPort(state: MutableState<String>): String = state.value

    private fun writeWindowPort(state: MutableState<String>, s: String) { state.value = s }

    private fun writeAndroidCode(state: MutableState<String>, s: String) { state.value = s }

    private fun writeMainPort(state: MutableState<String>, s: String) { state.value = s }

    private fun selectConsoleTypeAction(value: String, consoleType: MutableState<String>) { consoleType.value = value }

    /** Starts the share on the saved ADB port; the service journals under the given attempt. */
    internal fun launchSharing(port: Int, attempt: String?) {
        // Other callers use the same start action with different extras: the AWG check sends none,
        // the transfer check only gateway_port, and the hotspot check gateway_port plus
        // hotspot_test. Only this path sets share and attempt.
        startForegroundService(
            Intent(this, AwgProbeService::class.java)
                .setAction("com.lansaza.android.AWG_PROBE_START")
                .putExtra("gateway_port", port)
                .putExtra("share", true)
                .putExtra("attempt", attempt),
        )
    }

    /**
     * Handles the result of the VPN consent dialog started either by runPrimaryAction or by
     * AwgCheckSection; the pending port tells which.
     */
    private fun onVpnResult(
        journal: AndroidJournal?,
        pendingPortState: MutableState<Int?>,
        pendingAttemptState: MutableState<String?>,
        result: ActivityResult,
    ) {
        val port = pendingPort(pendingPortState)
        val attempt = pendingAttempt(pendingAttemptState)
        // Both pending values are cleared before branching, whatever the result was, so a later
        // result cannot reuse the port or attempt of an earlier request.
        setPendingPort(pendingPortState, null)
        setPendingAttempt(pendingAttemptState, null)
        if (port == null) {
            // Without a pending share the permission was requested for the AWG probe.
            if (result.resultCode != Activity.RESULT_OK) return
            // Starts the probe without a gateway port or share extra. This is the same intent
            // AwgCheckSection sends when consent is already granted.
            startForegroundService(
                Intent(this, AwgProbeService::class.java)
                    .setAction("com.lansaza.android.AWG_PROBE_START"),
            )
            return
        }
        // On approval the attempt is journaled and sharing starts. On denial the result code is
        // journaled as a number with permission_denied, the attempt is finished as an error, and
        // no share starts.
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

    /**
     * Registers a lifecycle observer on the composition's owner and returns the disposal that
     * removes it.
     */
    private fun DisposableEffectScope.observeAccountResume(
        owner: LifecycleOwner,
        fixture: GalleryFixture?,
        model: AccountModel,
    ): DisposableEffectResult {
        // On every ON_RESUME in live mode, including a return from a page opened by openLogin or
        // openCabinet, the support resume call runs first and then the account model restores its
        // state.
        val observer = LifecycleEventObserver { _, event ->
            if (fixture == null && event == Lifecycle.Event.ON_RESUME) {
                Diagnostics.forApp(this@MainActivity).supportResume()
                model.restore()
            }
        }
        owner.lifecycle.addObserver(observer)
        return onDispose { owner.lifecycle.removeObserver(observer) }
    }

    /**
     * Live edits go to GatewayModel.editWifi, and the screen reads the draft back from
     * gateway.wifiSettings. The fixture branch updates the local copy instead and resets saved and
     * error, which enables the save button again.
     */
    private fun editWifiSettings(
        fixture: GalleryFixture?,
        model: GatewayModel,
        state: MutableState<WifiSettingsState>,
        value: WifiSettings,
    ) {
        if (fixture != null) {
            setWifiSettingsState(
                state,
                wifiSettingsState(state).copy(draft = value, saved = false, error = null),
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
        // The state changes first, so the switch and the screen-on effect react at once. apply
        // writes the preference asynchronously.
        setKeepScreenOn(state, enabled)
        if (fixture == null) {
            prefs.edit().putBoolean("keep_screen_on_sharing", enabled).apply()
        }
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON only in live mode, with the user's opt-in and a running share;
     * every other combination clears it.
     */
    private fun DisposableEffectScope.keepScreenOnEffect(
        fixture: GalleryFixture?,
        share: GatewayShareUi,
        keepScreenOnState: MutableState<Boolean>,
    ): DisposableEffectResult {
        if (fixture == null && isKeepScreenOn(keepScreenOnState) && share.running) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // onDispose runs before each rerun and when the content leaves composition. The flag is
        // therefore cleared before it is recomputed and never outlives this effect.
        return onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    private fun onReportSaved(
        scope: CoroutineScope,
        reportState: MutableState<String?>,
        model: GatewayModel,
        statusState: MutableState<String>,
        uri: Uri?,
    ) {
        // The pending id is read and cleared before the URI is checked. A cancelled save (null
        // URI) therefore discards it as well, and the next save starts clean.
        val pending = reportText(reportState)
        setReportText(reportState, null)
        if (uri != null) {
            // The pending value is the report id; the file gets that report, or the whole
            // diagnostics report when none is pending.
            scope.launch { saveReportFeedback(pending, model, this@MainActivity, uri, statusState) }
        }
    }

    private fun copyReport(
        fixture: GalleryFixture?,
        statusState: MutableState<String>,
        model: GatewayModel,
    ) {
        // The fixture branch only sets the success status; the clipboard is not touched.
        if (fixture != null) {
            setStatusText(statusState, "Отчет скопирован")
        } else {
            // runCatching covers both building the report text and the clipboard call, so either
            // failure sets the failure status. Both status strings are the exact texts
            // ReportDialogContent matches to relabel its copy button.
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
            // Opens the system create-document picker with a suggested file name. The chosen URI
            // arrives in onReportSaved through reportLauncher's callback.
            launcher.launch("lansaza-android-report.json")
        }
    }

    /**
     * Picks the back destination from the current and previous screens, then clears any status
     * text so a stale snackbar message does not carry over.
     */
    private fun navigateBack(
        fixture: GalleryFixture?,
        model: AccountModel,
        screenState: MutableState<String>,
        previousState: MutableState<String>,
        statusState: MutableState<String>,
    ) {
        // Leaving the account screen cancels a login in progress before the screen changes.
        if (fixture == null && currentScreen(screenState) == "account") {
            model.cancelLogin()
        }
        // The current screen is read before it is replaced. account and licenses return to
        // settings; prepare returns to settings only when previous is settings; every other screen
        // returns home. For example home→settings→prepare goes back to settings, while
        // home→prepare through the primary action goes back home.
        setCurrentScreen(
            screenState,
            if (currentScreen(screenState) in listOf("account", "licenses") ||
                (currentScreen(screenState) == "prepare" && previousScreen(previousState) == "settings")
            ) "settings" else "home",
        )
        setStatusText(statusState, "")
    }

    /**
     * Computes the busy and readiness flags used by the content, owns the snackbar host, and lays
     * out the Scaffold with the top bar and the screen content.
     */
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
        showTabs: Boolean,
        screen: MutableState<String>,
        onBack: () -> Unit,
        onNavigate: (String) -> Unit,
        settingsTab: MutableState<String>,
        scrollState: ScrollState,
        sessionMetrics: SessionMetricsUi,
        share: GatewayShareUi,
        wifiSettings: WifiSettings,
        wifiState: WifiSettingsState,
        onWifiSettingsChanged: (WifiSettings) -> Unit,
        account: AccountModel,
        authenticated: Boolean,
        exportLogs: () -> Unit,
        copyLogs: () -> Unit,
        preparationReady: Boolean,
        gateway: GatewayModel,
        journal: AndroidJournal?,
        pendingAttemptState: MutableState<String?>,
        importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
        gameServerModeSaving: Boolean,
        regionMenu: MutableState<Boolean>,
        region: MutableState<GameRegion>,
        consoleType: MutableState<String>,
        wifiSecretVisible: MutableState<Boolean>,
        wifiLocal: MutableState<WifiSettingsState>,
        pairingPort: MutableState<String>,
        pairingCode: MutableState<String>,
        connectPort: MutableState<String>,
        vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        themeMenu: MutableState<Boolean>,
        themeMode: MutableState<String>,
        prefs: SharedPreferences,
        keepScreenOn: Boolean,
        onKeepScreenOn: (Boolean) -> Unit,
        scope: CoroutineScope,
        typography: Typography,
        pendingReport: MutableState<String?>,
    ) {
        // Any of these means a share or probe is active, cleanup is owed, or a share consent
        // request is pending. aboutSection then labels the update row as waiting for a stop.
        val cleanupBusy = shareUi.value.running ||
            shareUi.value.cleanupRequired ||
            probeUi.value.running ||
            pendingPort(pendingPortState) != null
        // navigationReady also needs idle gateway and account models and no error in either the
        // gateway or the probe state. It feeds appUpdateAction and enables the update row in
        // aboutSection.
        val navigationReady = !cleanupBusy && !state.busy && !activeAccount.busy &&
            state.error == null && awgProbe.error == null
        // A null result hides the update row, because aboutSection adds that row only through a
        // let on it.
        val appUpdate = appUpdateAction(fixture == null, navigationReady)
        // Remembered, so the host and its queued snackbar survive recomposition.
        val host = remember { SnackbarHostState() }
        // Keyed on the text, so a new status restarts the effect and cancels a snackbar that is
        // still waiting; a dismissed error lets held feedback show.
        LaunchedEffect(statusText(statusState), state.error) {
            snackbarFeedbackEffect(state, host, fixture, statusState)
        }
        Scaffold(
            topBar = {
                MainTopBar(
                    colors,
                    showTabs,
                    screen,
                    onBack,
                    onNavigate,
                    settingsTab,
                )
            },
            snackbarHost = { SnackbarHost(host) },
            containerColor = colors.background,
        ) { padding ->
                renderContent(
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
                    screen,
                    fixture,
                    account,
                    authenticated,
                    exportLogs,
                    showTabs,
                    copyLogs,
                    preparationReady,
                    gateway,
                    onNavigate,
                    journal,
                    pendingPortState,
                    pendingAttemptState,
                    vpnPermissionLauncher,
                    gameServerModeSaving,
                    regionMenu,
                    region,
                    consoleType,
                    wifiSecretVisible,
                    wifiLocal,
                    pairingPort,
                    pairingCode,
                    connectPort,
                    settingsTab,
                    importLauncher,
                    themeMenu,
                    themeMode,
                    prefs,
                    keepScreenOn,
                    onKeepScreenOn,
                    appUpdate,
                    cleanupBusy,
                    navigationReady,
                    scope,
                    typography,
                    pendingReport,
                    statusState,
                    padding,
                )
        }
    }

    // Top app bar for the current screen; on the settings screen it is followed by the settings tab row
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MainTopBar(
        scheme: ColorScheme,
        showTabs: Boolean,
        screen: MutableState<String>,
        onBack: () -> Unit,
        onNavigate: (String) -> Unit,
        currentTab: MutableState<String>,
    ) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The title, back arrow and gear all depend on the screen. Home shows the brand icon
            // and the app name plus a gear that navigates to settings. Every other screen shows a
            // title chosen by its key and a back arrow that calls the same onBack as the system
            // back handler.
            TopAppBar(title = {
                    if (screen.value == "home") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(painter = painterResource(R.drawable.ic_brand), contentDescription = null, modifier = Modifier.size(28.dp))
                            Text("Го катку?", modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleLarge)
                        }
                    } else {
                        // The else branch covers "licenses" and any unlisted key, which therefore
                        // shows the licenses title.
                        val title = when (screen.value) {
                            "account" -> "Вход в аккаунт"
                            "prepare" -> "Настройка раздачи"
                            "console" -> "Подключение консоли"
                            "settings" -> "Настройки"
                            else -> "Лицензии"
                        }
                        Text(title, style = MaterialTheme.typography.titleLarge)
                    }
                },
                navigationIcon = { if (screen.value != "home") IconButton(onClick = onBack) { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") } },
                actions = { if (screen.value == "home") IconButton(onClick = { onNavigate("settings") }) { Icon(imageVector = Icons.Default.Settings, contentDescription = "Настройки") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = scheme.background))
            if (screen.value == "settings" && showTabs) {
                // Any tab value other than "general" selects index 1, so "program" and unknown
                // values both highlight the second tab. renderContent likewise shows the developer
                // sections for any value other than "general".
                PrimaryTabRow(selectedTabIndex = if (currentTab.value != "general") 1 else 0, containerColor = scheme.background, contentColor = scheme.primary) {
                    Tab(selected = currentTab.value == "general", onClick = { currentTab.value = "general" }, text = { Text("Настройки") }, unselectedContentColor = scheme.onSurfaceVariant)
                    Tab(selected = currentTab.value == "program", onClick = { currentTab.value = "program" }, text = { Text("Главная") }, unselectedContentColor = scheme.onSurfaceVariant)
                }
            }
        }
    }

    /** Content of the main scaffold: the current screen and, on failure, the error dialog. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun renderContent(
        state: GatewayState,
        probe: AwgProbeUi,
        scroll: ScrollState,
        metrics: SessionMetricsUi,
        scheme: ColorScheme,
        share: GatewayShareUi,
        wifi: WifiSettings,
        wifiState: WifiSettingsState,
        updateWifi: (WifiSettings) -> Unit,
        ui: AccountUi,
        screen: MutableState<String>,
        fixture: GalleryFixture?,
        model: AccountModel,
        authenticated: Boolean,
        exportLogs: () -> Unit,
        debugUnlocked: Boolean,
        copyLogsAction: () -> Unit,
        preparationReady: Boolean,
        gatewayModel: GatewayModel,
        onNavigate: (String) -> Unit,
        journal: AndroidJournal?,
        pendingPortState: MutableState<Int?>,
        pendingAttemptState: MutableState<String?>,
        vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        gameServerModeSaving: Boolean,
        regionMenu: MutableState<Boolean>,
        region: MutableState<GameRegion>,
        consoleType: MutableState<String>,
        wifiSecretVisible: MutableState<Boolean>,
        wifiLocal: MutableState<WifiSettingsState>,
        pairingPort: MutableState<String>,
        pairingCode: MutableState<String>,
        connectPort: MutableState<String>,
        settingsTab: MutableState<String>,
        importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
        themeMenu: MutableState<Boolean>,
        themeMode: MutableState<String>,
        prefs: SharedPreferences,
        keepScreenOn: Boolean,
        onKeepScreenOn: (Boolean) -> Unit,
        appUpdate: (() -> Unit)?,
        cleanupBusy: Boolean,
        navigationReady: Boolean,
        scope: CoroutineScope,
        typography: Typography,
        pendingReport: MutableState<String?>,
        statusState: MutableState<String>,
        localInsets: PaddingValues,
    ) {
        // The outer column applies the Scaffold insets and IME padding, so focused fields stay
        // above the keyboard.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(localInsets)
                    .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The inner column caps the width at 600dp on wide screens and scrolls with the shared
            // scroll state that onCreate's effect also receives.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 600.dp)
                        .fillMaxWidth()
                        .verticalScroll(scroll)
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A screen key with no branch here renders an empty column; the error dialog below
                // still shows.
                when (screen.value) {
                    "account" -> {
                        CardBlock { AccountCardContent(ui, fixture) }
                        // Each account phase gets one primary action. READY goes back to settings,
                        // INACTIVE opens the cabinet, PAUSED retries, AVAILABLE continues setup,
                        // CONFLICT logs out and FAILED maps its failure code. OPENING and
                        // LOADING_PROFILE show a disabled placeholder. Every other phase falls to
                        // the login action, which reopens the approval page in WAITING and
                        // otherwise starts a new login through onLoginClick.
                        when (ui.phase) {
                            AccountPhase.READY -> Action("Вернуться в настройки") { screen.value = "settings" }
                            AccountPhase.INACTIVE ->
                                Action("Открыть кабинет") {
                                    if (fixture == null) {
                                        openCabinet()
                                    }
                                }

                            // Enabled only while the account model is idle and no probe runs.
                            AccountPhase.PAUSED ->
                                Action(
                                    "Подключиться",
                                    !ui.busy && !probe.running,
                                ) {
                                    if (fixture == null) {
                                        model.retry()
                                    }
                                }

                            // The saved port is read on each recomposition. The button label and
                            // its target both depend on whether a port and saved Wi-Fi settings
                            // exist.
                            AccountPhase.AVAILABLE -> {
                                val port = getSharedPreferences("gateway-test", Context.MODE_PRIVATE).getInt("port", 0)
                                // In fixture mode readiness comes from fixture.gatewayReady. That
                                // changes only the label, since the click does nothing with a
                                // fixture.
                                val both =
                                    (if (fixture != null) fixture.gatewayReady else port > 0) && wifiState.saved
                                Action(
                                    if (both) "Перейти к подключению" else "Настроить раздачу",
                                ) {
                                    if (fixture == null) {
                                        // Targets: both ready goes home; a saved port with unsaved
                                        // Wi-Fi goes to console; no saved port goes to prepare.
                                        // For example port 5555 with unsaved Wi-Fi opens console,
                                        // and port 0 opens prepare whatever the Wi-Fi state.
                                        screen.value =
                                            when {
                                                both -> "home"
                                                port > 0 && !wifiState.saved -> "console"
                                                else -> "prepare"
                                            }
                                    }
                                }
                            }

                            // Enabled only while the account is idle and no probe runs.
                            AccountPhase.CONFLICT ->
                                Action(
                                    "Выйти",
                                    !ui.busy && !probe.running,
                                ) {
                                    if (fixture == null) {
                                        model.logout()
                                    }
                                }

                            AccountPhase.FAILED -> {
                                // The label and the click branch use the same failure-code
                                // mapping, so a new code must be added to both whens.
                                Action(
                                    when (ui.failureCode) {
                                        "trial_used" -> "Открыть кабинет"
                                        "slot_occupied" -> "Освободить слот"
                                        "update_required" -> "Открыть сайт"
                                        else -> if (authenticated) "Подключиться" else "Войти"
                                    },
                                ) {
                                    if (fixture == null) {
                                        // The else branch retries only when already signed in.
                                        // Otherwise it starts login, and openLogin opens
                                        // the approval page as that call's callback.
                                        when (ui.failureCode) {
                                            "trial_used" -> openCabinet()
                                            "slot_occupied" -> openCabinet("/cabinet/vpn-slot")
                                            "update_required" -> openCabinet("/app")
                                            else ->
                                                if (authenticated) {
                                                    model.retry()
                                                } else {
                                                    model.startLogin(::openLogin)
                                                }
                                        }
                                    }
                                }
                                // Saving the report is always offered on failure; copying is
                                // offered only when developer tools are enabled.
                                Secondary("Сохранить отчет", onClick = exportLogs)
                                if (debugUnlocked) {
                                    Secondary("Скопировать отчет", onClick = copyLogsAction)
                                }
                            }

                            // A disabled placeholder while the account opens or loads its profile;
                            // its click does nothing.
                            AccountPhase.OPENING, AccountPhase.LOADING_PROFILE ->
                                Action("Подождем", false) {}

                            else ->
                                Action(
                                    if (ui.phase == AccountPhase.WAITING) "Открыть страницу входа" else "Войти",
                                ) { onLoginClick(fixture, ui, model) }
                        }
                    }

                    "prepare" -> {
                        // The current setup message is shown together with SetupMessages, the list
                        // of known messages that StableText receives alongside it.
                        StableText(
                            setupMessage(state.message),
                            SetupMessages,
                            MaterialTheme.typography.bodyLarge,
                            Color.Unspecified,
                            true,
                        )
                        // Step 1 opens the developer settings next to the app, with the main
                        // settings screen as a fallback.
                        SettingsSection("1. Включи беспроводную отладку") {
                            PreferenceRow(
                                title = "Открыть настройки Android",
                                subtitle = "Параметры разработчика",
                                onClick = { openDeveloperSettingsFromCard(fixture) },
                            )
                        }
                        // Steps 2 and 3 keep their field text in pairingPort and connectPort.
                        // These live in onCreate's composition, so the text stays when the user
                        // leaves this screen and comes back.
                        CardBlock { pairStepCard(scheme, state, pairingPort, fixture, gatewayModel, pairingCode) }
                        CardBlock { finishStepCard(scheme, state, connectPort, fixture, gatewayModel) }
                    }

                    "home" -> {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Read from preferences on each recomposition, so a newly saved port
                            // is picked up the next time this screen recomposes.
                            val port = getSharedPreferences("gateway-test", Context.MODE_PRIVATE).getInt("port", 0)
                            // ready needs all three: gateway preparation READY, a saved port (or
                            // the fixture's gatewayReady), and saved Wi-Fi settings.
                            val ready =
                                preparationReady &&
                                    (if (fixture != null) fixture.gatewayReady else port > 0) &&
                                    wifiState.saved
                            // Headline priority runs from top to bottom: owed cleanup, a running
                            // share, gateway work, a paused or conflicting account, an account
                            // error, readiness, and finally the unconfigured case.
                            Text(
                                text =
                                    when {
                                        share.cleanupRequired ->
                                            if (share.cleanupRetryable) {
                                                "Проверь остановку раздачи"
                                            } else {
                                                "Принудительно останови приложение в настройках Android и открой снова."
                                            }

                                        share.running ->
                                            if (share.ready) {
                                                "Раздача работает"
                                            } else {
                                                "Подключаем"
                                            }

                                        state.busy ->
                                            if (state.cancellable) {
                                                "Проверяем телефон"
                                            } else {
                                                "Читаем файл"
                                            }

                                        ui.phase == AccountPhase.PAUSED -> "Подключение приостановлено"
                                        ui.phase == AccountPhase.CONFLICT -> "Нужно войти заново"
                                        ui.error != null -> "Нужно проверить аккаунт"
                                        ready -> "Готово к подключению"
                                        else -> "Сеть не настроена"
                                    },
                                style = MaterialTheme.typography.titleLarge,
                            )
                            // When cleanup is owed but cannot be retried, the button is hidden and
                            // only the force-stop advice remains.
                            if (!share.cleanupRequired || share.cleanupRetryable) {
                                // The label follows the headline's order but skips the paused and
                                // conflict phases. A paused account without an error therefore
                                // still shows the connect or configure label.
                                Action(
                                    when {
                                        share.cleanupRequired -> "Повторить остановку"
                                        share.running -> "Остановить"
                                        state.busy ->
                                            if (state.cancellable) {
                                                "Отменить"
                                            } else {
                                                "Читаем файл"
                                            }

                                        ui.error != null -> "Открыть аккаунт"
                                        ready -> "Подключиться"
                                        else -> "Настроить"
                                    },
                                    enabled =
                                        if (share.cleanupRequired || share.running) {
                                            true
                                        } else if (state.busy) {
                                            state.cancellable
                                        } else {
                                            // Stop and cleanup retry are always enabled, and
                                            // gateway work can be pressed only when it is
                                            // cancellable. Otherwise the button waits for an idle
                                            // account, no running probe and no pending consent
                                            // request, so a second share cannot start while the
                                            // consent dialog is open.
                                            !(
                                                ui.busy || probe.running ||
                                                    pendingPortState.value != null
                                            )
                                        },
                                ) {
                                    // runPrimaryAction checks the same priority order as the
                                    // label. It then splits the unready case further into
                                    // settings, console or prepare.
                                    runPrimaryAction(
                                        fixture,
                                        share,
                                        gatewayModel,
                                        this@MainActivity,
                                        state,
                                        ui,
                                        onNavigate,
                                        preparationReady,
                                        ready,
                                        port,
                                        wifiState,
                                        journal,
                                        this,
                                        vpnPermissionLauncher,
                                        pendingPortState,
                                        pendingAttemptState,
                                    )
                                }
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "Игровые серверы",
                                color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The region menu is locked while a share, cleanup, probe, account
                            // work or gateway work is underway, or while a game-server mode save
                            // is in progress.
                            val menuEnabled =
                                !share.running && !share.cleanupRequired && !probe.running &&
                                    !ui.busy && !state.busy && !gameServerModeSaving
                            // regionMenu can stay true after the menu becomes disabled. Gating it
                            // here keeps the menu from showing open in that case.
                            val menuOpen = regionMenu.value && menuEnabled
                            // onExpandedChange is ignored while the menu is locked, so taps on a
                            // locked anchor cannot set the flag.
                            ExposedDropdownMenuBox(
                                expanded = menuOpen,
                                onExpandedChange = { value: Boolean -> if (menuEnabled) regionMenu.value = value },
                            ) {
                                regionDropdown(
                                    scheme,
                                    menuOpen,
                                    regionMenu,
                                    menuEnabled,
                                    region,
                                    fixture,
                                    this@MainActivity,
                                    model,
                                    this@ExposedDropdownMenuBox,
                                )
                            }
                        }
                        // Labels and values are matched by position, so both lists must keep the
                        // same order.
                        MetricRow(
                            listOf("Время сеанса", "Пинг", "Потери"),
                            listOf(
                                MetricValues.duration(metrics.elapsedSeconds),
                                MetricValues.ping(metrics),
                                MetricValues.loss(metrics),
                            ),
                        )
                        HorizontalDivider(color = scheme.outline)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                if (share.ready) "Подключение консоли" else "Консоль не подключена",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Passes the screen key "console" to onNavigate, the same way the
                            // settings rows pass "licenses" and "prepare".
                            Secondary("Подключить консоль") { onNavigate("console") }
                        }
                        // The rates use the per-second form. The session total is computed only
                        // when the session has an elapsed time; otherwise an empty MetricValue is
                        // shown.
                        MetricRow(
                            listOf("Прием", "Отправка", "За сеанс"),
                            listOf(
                                MetricValues.bytes(metrics.receiveRate, true),
                                MetricValues.bytes(metrics.sendRate, true),
                                if (metrics.elapsedSeconds == null) {
                                    MetricValue()
                                } else {
                                    MetricValues.bytes(metrics.receivedBytes + metrics.sentBytes)
                                },
                            ),
                        )
                    }

                    "licenses" -> {
                        LicenseNotices(this@MainActivity)
                    }

                    "console" -> {
                        // Two segments select the console type. The chosen key is stored in
                        // consoleType and picks the icon and the instructions below.
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                            listOf("playstation" to "PlayStation", "xbox" to "Xbox").forEachIndexed { index, (value, label) ->
                                SegmentedButton(
                                    selected = consoleType.value == value,
                                    onClick = { selectConsoleTypeAction(value, consoleType) },
                                    shape =
                                        if (index == 0) {
                                            // The first segment rounds its left corners and every
                                            // later one its right corners, which fits exactly two
                                            // segments.
                                            RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp)
                                        } else {
                                            RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)
                                        },
                                    icon = {
                                        AppIcon(
                                            if (value == "xbox") R.drawable.ic_xbox else R.drawable.ic_playstation,
                                            null,
                                        )
                                    },
                                ) {
                                    Text(
                                        label,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                }
                            }
                        }
                        Text(
                            if (share.ready) "Подключи консоль к этой сети." else "Задай имя сети и пароль для подключения консоли.",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // The fields lock while settings load or save, and while a probe or a
                        // share runs. Each edit builds a full WifiSettings from the current draft
                        // and passes it to updateWifi, which is editWifiSettings from onCreate.
                        WifiSettingsFields(
                            wifi,
                            wifiSecretVisible.value,
                            !wifiState.loading && !wifiState.saving && !probe.running && !share.running,
                            onName = { next -> onWifiNameChanged(updateWifi, wifi, next) },
                            onPassword = { next -> onWifiPasswordChanged(updateWifi, wifi, next) },
                            onReveal = {
                                wifiSecretVisible.value = !wifiSecretVisible.value
                            },
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Save is enabled only when the form is idle, not yet saved, and valid
                            // by WifiSettingsRules. In the fixture branch an edit clears saved,
                            // which enables this button again.
                            Action(
                                when {
                                    wifiState.saving -> "Сохраняем"
                                    else -> "Сохранить параметры"
                                },
                                !wifiState.loading && !wifiState.saving &&
                                    !wifiState.saved && WifiSettingsRules.valid(wifi),
                            ) { onSaveWifi(fixture, gatewayModel, wifiLocal) }
                            // A Wi-Fi error takes precedence. Otherwise the hint depends on
                            // whether the share is ready, the settings are saved, or neither.
                            StableText(
                                wifiState.error
                                    ?: when {
                                        share.ready -> "Раздача работает. Введи эти данные на консоли."
                                        wifiState.saved -> "Параметры сохранены. Раздача еще не подключена."
                                        else -> "Сохрани имя сети и пароль."
                                    },
                                WifiFormMessages,
                                MaterialTheme.typography.bodyMedium,
                                scheme.onSurfaceVariant,
                                true,
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                if (consoleType.value == "xbox") "На Xbox" else "На PlayStation",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text("1. Открой настройки сети и выбери Wi-Fi.")
                            Text("2. Выбери сеть телефона и введи пароль.")
                            Text("3. Оставь IP и DNS автоматическими.")
                            // The proxy note is added only for the first console type.
                            if (consoleType.value == "playstation") {
                                Text(
                                    "Прокси не используй.",
                                    color = scheme.onSurfaceVariant,
                                )
                            }
                        }
                    }

                    "settings" -> {
                        // With developer tools enabled, any tab other than "general" shows the
                        // developer sections; otherwise the general settings below are shown.
                        if (debugUnlocked && settingsTab.value != "general") {
                            // The developer checks wait for gateway work and a pending cleanup.
                            val devToolsReady = !state.busy && !share.cleanupRequired
                            SettingsSection("О приложении") {
                                AboutInfo(state, share)
                            }
                            SettingsSection("Проверка AWG") {
                                // AwgCheckSection receives the same VPN launcher as the share
                                // flow, so its result also lands in onVpnResult.
                                AwgCheckSection(share, probe, devToolsReady, ui, fixture, vpnPermissionLauncher)
                            }
                            SettingsSection("Проверка передачи") {
                                TransferCheckSection(devToolsReady, ui, probe, fixture)
                            }
                            SettingsSection("Проверка точки доступа") {
                                HotspotCheckSection(devToolsReady, ui, wifiState, probe, fixture, this@MainActivity)
                            }
                            // These rows call the same save and copy callbacks as the error dialog
                            // and the account screen.
                            SettingsSection("Диагностика") {
                                PreferenceRow(
                                    "Сохранить отчет",
                                    icon = R.drawable.ic_download,
                                    onClick = exportLogs,
                                )
                                InsetDivider()
                                PreferenceRow(
                                    "Скопировать отчет",
                                    icon = R.drawable.ic_copy,
                                    onClick = copyLogsAction,
                                )
                                InsetDivider()
                                PreferenceRow(
                                    "Лицензии",
                                    onClick = { onNavigate("licenses") },
                                )
                            }
                        } else {
                            // The profile block shows the sign-in state and the subscription and,
                            // when manual profiles are allowed, the AWG profile row.
                            SettingsSection("Профиль") {
                                settingsAccountSection(
                                    authenticated,
                                    ui,
                                    fixture,
                                    gameServerModeSaving,
                                    state,
                                    probe,
                                    onNavigate,
                                    model,
                                    gatewayModel,
                                    importLauncher,
                                )
                            }
                            // An account error card appears under the profile. Its action button
                            // is offered only to signed-in users, unlike the account screen, which
                            // also offers sign-in.
                            if (ui.error != null) {
                                CardBlock {
                                    Text(
                                        ui.error,
                                        color = scheme.error,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    if (authenticated) {
                                        Secondary(
                                            when (ui.failureCode) {
                                                "update_required" -> "Открыть сайт"
                                                "slot_occupied" -> "Освободить слот"
                                                "trial_used" -> "Открыть кабинет"
                                                "device_conflict" -> "Выйти"
                                                else -> "Подключиться"
                                            },
                                            enabled = !ui.busy && !probe.running,
                                        ) {
                                            // runCabinetAction receives the activity, so non-retry
                                            // codes can open the cabinet or log out from here.
                                            runCabinetAction(fixture, ui, this@MainActivity, model)
                                        }
                                    }
                                }
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Text(
                                    "Приложение",
                                    modifier = Modifier.padding(start = 16.dp),
                                    color = scheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // The theme menu opens and closes without any busy gating. Its
                                // open flag also colors the border and turns the chevron in
                                // ThemeSettingsRow.
                                ExposedDropdownMenuBox(
                                    expanded = themeMenu.value,
                                    onExpandedChange = { value: Boolean -> themeMenu.value = value },
                                ) {
                                    Surface(
                                        shape = RoundedCornerShape(12.dp),
                                        color = scheme.surface,
                                        border =
                                            BorderStroke(
                                                1.dp,
                                                if (themeMenu.value) scheme.primary else scheme.outline,
                                            ),
                                    ) {
                                        ThemeSettingsRow(this@ExposedDropdownMenuBox, scheme, themeMode, themeMenu)
                                    }
                                    DropdownMenu(
                                        expanded = themeMenu.value,
                                        onDismissRequest = { themeMenu.value = false },
                                        modifier = Modifier.exposedDropdownSize(),
                                        offset = DpOffset(0.dp, 8.dp),
                                        shape = RoundedCornerShape(12.dp),
                                        containerColor = scheme.surface,
                                        tonalElevation = 0.dp,
                                        shadowElevation = 4.dp,
                                        border = BorderStroke(1.dp, scheme.outline),
                                    ) {
                                        // Each mode string goes to themeLabel for display and to
                                        // selectTheme for storage, so the keys must match
                                        // what themeMode holds.
                                        listOf("system", "light", "dark").forEach { mode ->
                                            DropdownMenuItem(
                                                text = {
                                                    Text(
                                                        themeLabel(mode),
                                                        style = MaterialTheme.typography.bodyLarge,
                                                    )
                                                },
                                                onClick = {
                                                    selectTheme(mode, fixture, prefs, themeMode, themeMenu)
                                                },
                                                trailingIcon = { ThemeCheckMark(mode, themeMode) },
                                            )
                                        }
                                    }
                                }
                                // onKeepScreenOn is onCreate's lambda, which updates the state and
                                // persists the choice through onKeepScreenOnChange.
                                SettingsGroup {
                                    settingsSwitchRow(keepScreenOn, onKeepScreenOn, scheme)
                                }
                                SettingsGroup {
                                    // Leads to the prepare screen through onNavigate, showing the
                                    // current preparation state as the subtitle.
                                    PreferenceRow(
                                        title = "Доступ к раздаче",
                                        subtitle = preparationLabel(state.preparation),
                                        onClick = { onNavigate("prepare") },
                                    )
                                }
                            }
                            // With developer tools enabled, the general tab omits this block; the
                            // developer tab shows AboutInfo instead, which has no update row.
                            if (!debugUnlocked) {
                                SettingsSection("О приложении") {
                                    aboutSection(appUpdate, onNavigate, cleanupBusy, navigationReady)
                                }
                            }
                        }
                    }
                }
            }
        }
        // A gateway error is shown before a probe error. The report id comes from whichever error
        // is displayed, so the dialog never pairs one error with the other's report.
        val dialogError = state.error ?: probe.error
        if (dialogError != null) {
            val dialogReportId = (if (state.error != null) state.reportId else probe.reportId)
            // These states are keyed by the report id, so send status resets when a different
            // report is shown. The ticket uses rememberSaveable, so it also survives activity
            // recreation.
            val reportSending = remember(dialogReportId) { mutableStateOf(false) }
            val sentTicket =
                rememberSaveable(dialogReportId) { mutableStateOf<Long?>(null) }
            val reportSendFailed = remember(dialogReportId) { mutableStateOf(false) }
            // Dismissing clears both the gateway error and, in live mode, the probe error. A probe
            // error hidden behind a gateway error is therefore dropped along with it.
            AppDialog(
                "Не удалось завершить",
                {
                    gatewayModel.dismissError()
                    if (fixture == null) {
                        // Writes a copy of the current probe state with only the error cleared,
                        // keeping its message and running flag.
                        AwgProbe.mutable.value = AwgProbe.state.value.copy(error = null)
                    }
                },
            ) {
                ReportDialogContent(
                    dialogError,
                    dialogReportId,
                    reportSending,
                    reportSendFailed,
                    scope,
                    sentTicket,
                    gatewayModel,
                    typography,
                    pendingReport,
                    exportLogs,
                    debugUnlocked,
                    copyLogsAction,
                    statusState,
                )
            }
        }
    }

    /**
     * Performs the home screen's primary action. The order of the when must stay in step with the
     * label chosen in renderContent, so the button does what its label says.
     */
    private fun runPrimaryAction(
        fixture: GalleryFixture?, sharing: GatewayShareUi, gateway: GatewayModel, activity: MainActivity,
        gatewayState: GatewayState, account: AccountUi, navigate: (String) -> Unit, preparationReady: Boolean,
        ready: Boolean, port: Int, wifi: WifiSettingsState, journal: AndroidJournal?, scope: ColumnScope,
        permissionLauncher: ManagedActivityResultLauncher<Intent, *>, pendingPermissionPort: MutableState<Int?>,
        pendingPermissionAttempt: MutableState<String?>,
    ) {
        if (fixture != null) return
        when {
            // An owed cleanup is retried through the gateway model before anything else is
            // considered.
            sharing.cleanupRequired -> gateway.retryGatewayCleanup()
            // A running share is stopped by sending the stop action to AwgProbeService.
            sharing.running -> activity.startService(
                Intent(activity, AwgProbeService::class.java).setAction("com.lansaza.android.AWG_PROBE_STOP"),
            )
            // Gateway work in progress is cancelled; the label offers this only when the work is
            // cancellable.
            gatewayState.busy -> gateway.cancel()
            // An account error sends the user to the account screen before any share is attempted.
            account.error != null -> navigate("account")
            // Without gateway preparation, the settings screen is the entry point, where the
            // access row leads to prepare.
            !preparationReady -> navigate("settings")
            // With a saved port but no saved Wi-Fi settings, this goes to "console" instead of
            // "prepare".
            !ready -> navigate(if (port > 0 && !wifi.saved) "console" else "prepare")
            else -> {
                // Begins a journal attempt tagged with the signed-in account id. runCatching turns
                // a failing session read into a null id instead of aborting the share.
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
                    // running stays false, and the message and error carry the same text, so the
                    // dialog in renderContent shows it through probe.error.
                    AwgProbe.mutable.value = AwgProbeUi(
                        false,
                        "Другое приложение управляет подключением. Отключи его и повтори.",
                        "Другое приложение управляет подключением. Отключи его и повтори.",
                    )
                    return
                }
                try {
                    // VpnService.prepare returns null when this app already holds VPN consent, so
                    // sharing starts at once; otherwise the returned intent asks the user.
                    val intent = VpnService.prepare(activity)
                    if (intent == null) {
                        journal?.event(attempt, "app", "vpn_permission", "ok")
                        activity.launchSharing(port, attempt)
                    } else {
                        // The port and attempt are stored before launching, so both are set
                        // whenever the permission result comes back.
                        pendingPermissionPort.value = port
                        pendingPermissionAttempt.value = attempt
                        permissionLauncher.launch(intent)
                    }
                } catch (failure: RuntimeException) {
                    // launch can throw after the pending values were set, so they are cleared
                    // here. Otherwise the home button would stay disabled waiting for a result
                    // that never comes.
                    pendingPermissionPort.value = null
                    pendingPermissionAttempt.value = null
                    journal?.event(
                        attempt,
                        "app",
                        "vpn_permission",
                        "error",
                        reason = AndroidJournal.exceptionReason(failure),
                    )
                    // The attempt ends with only the error outcome; the specific reason was
                    // recorded in the event above.
                    journal?.finish(attempt, "error")
                }
            }
        }
    }
    /**
     * Draws the region anchor and its menu. expanded is the gated flag from the caller, while
     * expandedState is the raw flag that dismissing or picking sets to false.
     */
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
            // menuAnchor with anchorEnabled keeps a locked anchor from requesting expansion.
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
                // The chevron turns the same way as the one in the theme row, keyed on the gated
                // expanded flag.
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
            // Every region is listed. Unavailable ones get a suffix on their label and are
            // disabled, so only available regions reach onRegionPicked.
            GameRegion.entries.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            if (item.available) item.label else "${item.label} (скоро)",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    onClick = { onRegionPicked(item, fixture, accounts, expandedState, region) },
                    trailingIcon = { RegionCheckMark(item, region) },
                    enabled = item.available,
                )
            }
        }
    }

    @Composable
    private fun RegionCheckMark(region: GameRegion, state: MutableState<GameRegion>) {
        // Compares against the selected-region state, so the check mark follows a pick at once.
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
        // The menu closes on every pick. Picking the current region again changes nothing else.
        setPickerVisible(pickerVisible, false)
        if (region != selectedRegion(selected)) {
            setSelectedRegion(selected, region)
            // A gallery fixture only previews the screen, so nothing is persisted.
            if (fixture == null) {
                region.save(this)
                // The save runs before regionChanged, so the stored region is already updated when
                // the account model is told.
                model.regionChanged()
            }
        }
    }

    private fun onAddressInput(s: String, state: MutableState<String>) {
        setAddress(state, s)
    }

    /**
     * Copies the current draft with only the name replaced, so the password typed so far is kept.
     */
    private fun onWifiNameChanged(onChange: (WifiSettings) -> Unit, settings: WifiSettings, value: String) {
        onChange(settings.copy(name = value))
    }

    /**
     * Copies the current draft with only the password replaced, so the name typed so far is kept.
     */
    private fun onWifiPasswordChanged(onChange: (WifiSettings) -> Unit, settings: WifiSettings, value: String) {
        onChange(settings.copy(password = value))
    }

    /**
     * The fixture branch marks the local copy as saved. The live branch asks the model to save its
     * current draft, and the outcome returns through gateway.wifiSettings.
     */
    private fun onSaveWifi(fixture: GalleryFixture?, model: GatewayModel, state: MutableState<WifiSettingsState>) {
        if (fixture != null) {
            setWifiState(state, wifiState(state).copy(saved = true))
        } else {
            model.saveWifi()
        }
    }

    @Composable
    private fun ColumnScope.AccountCardContent(ui: AccountUi, fixture: GalleryFixture?) {
        // accountCopy returns a title and body pair, and an account error replaces the body.
        // StableText also receives every title or every body from AccountCopies.
        val copy = accountCopy(ui, fixture != null)
        StableText(copy.first, AccountCopies.map { it.first }, MaterialTheme.typography.titleMedium)
        StableText(ui.error ?: copy.second, AccountCopies.map { it.second }, MaterialTheme.typography.bodyLarge)
    }

    private fun onLoginClick(fixture: GalleryFixture?, ui: AccountUi, model: AccountModel) {
        if (fixture == null) {
            // In WAITING the model's openLogin is called; any other phase starts a new login with
            // startLogin. Both receive this activity's openLogin as the URL callback.
            if (ui.phase == AccountPhase.WAITING) {
                model.openLogin(::openLogin)
            } else {
                model.startLogin(::openLogin)
            }
        }
    }

    @Composable
    private fun ColumnScope.DeveloperSettingsRow(fixture: GalleryFixture?) {
        // Opens developer settings through openDeveloperSettings, with a two-line subtitle limit.
        PreferenceRow(
            "Параметры разработчика",
            "Включи беспроводную отладку",
            subtitleMaxLines = 2,
            onClick = { openDeveloperSettings(fixture) },
        )
    }

    private fun openDeveloperSettings(fixture: GalleryFixture?) {
        if (fixture == null) {
            // Opens the developer settings next to the app in split-screen; falls back to the main settings.
            runCatching {
                // FLAG_ACTIVITY_LAUNCH_ADJACENT takes effect only in split-screen multi-window
                // mode; elsewhere the settings open normally.
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
                )
            }.onFailure {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    /**
     * A pairing card: port and code fields trimmed to 5 and 6 characters, and a button that sends
     * both to the gateway model.
     */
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
        // take(5) truncates input, so typing 123456 keeps 12345; no digit check happens here.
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
        // Disabled while the gateway is busy, like the fields above.
        Secondary("Выполнить сопряжение", !state.busy, { onPairClick(fixture, model, pairPort, pairCode) })
    }

    private fun onPairClick(
        fixture: GalleryFixture?,
        model: GatewayModel,
        pairPort: MutableState<String>,
        pairCode: MutableState<String>,
    ) {
        if (fixture != null) return
        model.pair(pairPortText(pairPort), pairCodeText(pairCode))
        // The code is cleared after the request is handed to the model, while the port stays for a
        // retry.
        setPairCode(pairCode, "")
    }

    /**
     * A probe card: the connect-port field and a button that either probes that port or cancels
     * running work.
     */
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
        // The same button cancels running gateway work or probes the entered port, chosen by
        // state.busy when it is clicked.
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

    /**
     * Opens developer settings next to the app, the same way as openDeveloperSettings. If that
     * fails, it falls back to the main settings screen.
     */
    private fun openDeveloperSettingsFromCard(fixture: GalleryFixture?) {
        if (fixture == null) {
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

    // The Compose cards for the pairing, finish-setup and settings steps, and the helpers they use.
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
        // Both fields trim input with take, to 5 and 6 characters, and lock while the gateway is
        // busy.
        Field("Порт из окна с кодом", readWindowPort(windowPort), false, !state.busy) { writeWindowPort(windowPort, it.take(5)) }
        Field("Код из Android", readAndroidCode(androidCode), true, !state.busy) { writeAndroidCode(androidCode, it.take(6)) }
        Secondary("Связать с Android", !state.busy) {
            // fixture ?: run executes the block only when fixture is null; with a fixture the
            // elvis just yields it and nothing happens. The code is cleared after pairing, and the
            // port stays.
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
        Action(if (state.busy) "Отменить" else "Завершить настройку") {
            // Same elvis pattern: with no fixture, a busy gateway is cancelled, otherwise the
            // entered port is probed.
            fixture ?: if (state.busy) model.cancel() else model.probe(readMainPort(mainPort))
        }
    }

    /**
     * The profile rows of the settings screen: sign-in state with a sign-in or sign-out button,
     * subscription, and optionally the AWG profile row.
     */
    @Composable
    private fun ColumnScope.settingsAccountSection(
        loggedIn: Boolean,
        account: AccountUi,
        fixture: GalleryFixture?,
        gameServerModeSaving: Boolean,
        state: GatewayState,
        probe: AwgProbeUi,
        onNavigate: (String) -> Unit,
        accountModel: AccountModel,
        gatewayModel: GatewayModel,
        launcher: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    ) {
        // A signed-in account with an empty name falls back to a generic signed-in label.
        val title = if (loggedIn) account.name.ifEmpty { "Вход выполнен" } else "Вход не выполнен"
        PreferenceRow("Авторизация", title) {
            // Signed out, the button opens the account screen; signed in, it logs out unless a
            // fixture is set. It is disabled while the gateway or the account is busy or a probe
            // runs.
            TextButton(onClick = {
                if (!loggedIn) onNavigate("account")
                else fixture ?: accountModel.logout()
            }, modifier = Modifier.width(96.dp),
                enabled = !state.busy && !account.busy && !probe.running,
                contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(if (loggedIn) "Выйти" else "Войти", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End, style = MaterialTheme.typography.labelLarge)
            }
        }
        // Fixture mode derives the label from the phase, live mode from the subscription enum. All
        // three enum values are covered, so that when needs no else.
        val sub = if (fixture != null) when (account.phase) {
            AccountPhase.READY -> "Активна"; AccountPhase.INACTIVE -> "Не активна"
            AccountPhase.LOADING_PROFILE -> "Проверяем"; else -> "Нет данных"
        } else when (account.subscription) {
            Subscription.ACTIVE -> "Активна"; Subscription.INACTIVE -> "Не активна"; Subscription.UNKNOWN -> "Нет данных"
        }
        ValueRow("Подписка", sub)
        // A manual AWG profile replaces the account's one only in builds that allow it.
        if (BuildConfig.ALLOW_MANUAL_PROFILES) {
            InsetDivider()
            PreferenceRow("Профиль AWG", if (state.profile) "Добавлен" else "Не добавлен") {
                GatewayActionButton(state, account, probe, fixture, state.profile, gatewayModel, gameServerModeSaving, launcher)
            }
        }
    }

    // The composable building blocks for the profile add/remove button, the account failure
    // action and the theme selection row.
    @Composable
    private fun GatewayActionButton(
        gw: GatewayState, ui: AccountUi, awg: AwgProbeUi, fixture: GalleryFixture?, hasProfile: Boolean,
        gwModel: GatewayModel, useAccount: Boolean,
        confPicker: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>
    ) {
        // Any gateway, account or probe activity disables the button.
        val busy = gw.busy || ui.busy || awg.running
        TextButton(
            modifier = Modifier.width(128.dp),
            enabled = !busy,
            onClick = {
                if (fixture == null) {
                    // With a profile, the button deletes it and passes useAccount. Without one, it
                    // opens the document picker for any type, and the chosen file reaches
                    // gateway.importProfile through importLauncher.
                    if (hasProfile) gwModel.deleteProfile(useAccount)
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

    /**
     * Maps the failure code to an action. device_conflict logs out, and any other or null code
     * retries. openCabinet is private but reachable through act, because this runs inside
     * MainActivity.
     */
    private fun runCabinetAction(fixture: GalleryFixture?, ui: AccountUi, act: MainActivity, accountModel: AccountModel) {
        if (fixture != null) return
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
        // This anchor has no enabled flag, so the theme menu can always open, unlike the region
        // anchor.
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
            Text(
                "Тема",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            // Shows the label of the stored mode through themeLabel, the same helper the menu
            // items use.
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
    private fun ThemeCheckMark(mode: String, theme: MutableState<String>) {
        // Only the item equal to the stored mode gets the check, so an unknown stored value checks
        // nothing while the theme follows the system.
        if (theme.value == mode) {
            AppIcon(
                resource = R.drawable.ic_check,
                description = "Выбрано",
            )
        }
    }

    /**
     * Updates the theme state first, which recomposes the color scheme in onCreate. It then
     * persists the choice in live mode only and closes the menu.
     */
    private fun selectTheme(
        mode: String,
        fixture: GalleryFixture?,
        prefs: SharedPreferences,
        theme: MutableState<String>,
        menuExpanded: MutableState<Boolean>,
    ) {
        theme.value = mode
        if (fixture == null) prefs.edit().putString("theme", mode).apply()
        menuExpanded.value = false
    }

    // Composable settings sections: a switch row, a section of preference rows,
    // and a section of gateway status values.

    @Composable
    private fun ColumnScope.settingsSwitchRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, scheme: ColorScheme) {
        // toggleable with Role.Switch makes the whole row the touch target and exposes it to
        // accessibility services as a switch.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
                .heightIn(min = 76.dp)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text("Не выключать экран", style = MaterialTheme.typography.titleSmall)
                Text("Пока открыто приложение и идет раздача", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // The whole row handles toggling, so the switch itself has no callback.
            Switch(checked = checked, onCheckedChange = null)
        }
    }

    @Composable
    private fun ColumnScope.aboutSection(onCheckForUpdates: (() -> Unit)?, onNavigate: (String) -> Unit, updateBusy: Boolean, updateAvailable: Boolean) {
        ValueRow("Версия", BuildConfig.VERSION_NAME)
        // The update row exists only when a check action is given. While cleanupBusy it shows a
        // status, and its click is null unless navigation is ready.
        onCheckForUpdates?.let {
            InsetDivider()
            PreferenceRow("Проверить обновления", status = if (updateBusy) "После остановки" else null, onClick = if (updateAvailable) it else null)
        }
        InsetDivider()
        // remember keyed on onNavigate keeps the same lambda instance across recompositions as
        // long as onNavigate is unchanged.
        PreferenceRow("Лицензии", onClick = remember(onNavigate) { { onNavigate("licenses") } })
    }

    /** The developer tab's about block: the version, then the gateway's state. */
    @Composable
    private fun ColumnScope.AboutInfo(gatewayState: GatewayState, gatewayUi: GatewayShareUi) {
        ValueRow("Версия", BuildConfig.VERSION_NAME)
        InsetDivider()
        gatewaySection(gatewayState, gatewayUi)
    }

    /**
     * Gateway status rows: AWG core version, the fixed preparation method, and the share state.
     */
    @Composable
    private fun ColumnScope.gatewaySection(gatewayState: GatewayState, gatewayUi: GatewayShareUi) {
        ValueRow("Ядро AWG", gatewayState.awgVersion)
        InsetDivider()
        ValueRow("Подготовка", "Встроенный ADB")
        InsetDivider()
        // The share row reads ready, not running, so a share that is still connecting shows as
        // stopped.
        ValueRow("Раздача", if (gatewayUi.ready) "Работает" else "Остановлена")
    }

    // Two composable sections of the settings screen. The first shows the AWG probe status
    // and its start or stop button; the second starts the probe against the saved gateway port.
    @Composable
    private fun ColumnScope.AwgCheckSection(
        share: GatewayShareUi,
        probe: AwgProbeUi,
        enabled: Boolean,
        account: AccountUi,
        fixture: GalleryFixture?,
        launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (share.running) "Раздача работает." else "Проверяет подключение без раздачи.", style = MaterialTheme.typography.bodyMedium)
            StableText(probe.message, AwgProbeMessages, MaterialTheme.typography.bodyMedium, announce = true)
            // Title priority: a running share, then a running probe, then the start action.
            val awgCheckTitle = when {
                share.running -> "Остановить раздачу"
                probe.running -> "Остановить проверку AWG"
                else -> "Проверить AWG"
            }
            // Parsed as (enabled && !account.busy) || probe.running, so a running probe can always
            // be stopped, even while the account is busy.
            Secondary(awgCheckTitle, enabled && !account.busy || probe.running) {
                // Fixture mode returns before any network check or service call.
                if (fixture != null) return@Secondary
                if (probe.running) {
                    // A running probe is stopped with the stop action.
                    startService(Intent(this@MainActivity, AwgProbeService::class.java).setAction("com.lansaza.android.AWG_PROBE_STOP"))
                } else {
                    // Before starting, the active network is checked for a VPN transport. If one
                    // exists, the probe does not start and message and error are set instead.
                    val cm = getSystemService(ConnectivityManager::class.java)
                    val vpnActive = cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    if (vpnActive) {
                        // The same text goes into message and error so the failure shows both
                        // as status and as an error.
                        AwgProbe.mutable.value = AwgProbeUi(
                            message = "Другое приложение управляет подключением. Отключи его и повтори.",
                            error = "Другое приложение управляет подключением. Отключи его и повтори.",
                        )
                        return@Secondary
                    }
                    // With consent already granted, the probe starts at once. Otherwise the
                    // consent intent goes to the shared launcher, and because no pending port is
                    // set, onVpnResult starts the probe on approval.
                    val prepare = VpnService.prepare(this@MainActivity)
                    if (prepare == null) startForegroundService(Intent(this@MainActivity, AwgProbeService::class.java).setAction("com.lansaza.android.AWG_PROBE_START"))
                    else launcher.launch(prepare)
                }
            }
        }
    }

    /**
     * Starts a transfer check against the saved gateway port, without the hotspot extra.
     */
    @Composable
    private fun ColumnScope.TransferCheckSection(
        enabled: Boolean,
        account: AccountUi,
        probe: AwgProbeUi,
        fixture: GalleryFixture?,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Создает временную сеть и проверяет TCP/UDP через AWG. Точка доступа не включается.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Enabled only when the developer checks are ready, the account is idle and no probe
            // runs.
            Secondary("Проверить передачу", enabled && !account.busy && !probe.running) {
                if (fixture != null) return@Secondary
                val port = getSharedPreferences("gateway-test", MODE_PRIVATE)
                    .getInt("port", 0)
                // Unlike the AWG check, this never requests VPN consent. A missing port (0) or
                // missing consent only sets a message asking to finish access setup first.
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

/**
 * A top-level composable, so it takes the activity explicitly to read preferences and start the
 * service.
 */
@Composable
private fun ColumnScope.HotspotCheckSection(enabled: Boolean, account: AccountUi, wifi: WifiSettingsState, probe: AwgProbeUi, fixture: GalleryFixture?, activity: MainActivity) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Временно включает сеть из сохраненных параметров, проверяет маршрут и выключает ее.", style = MaterialTheme.typography.bodyMedium)
        // Adds a saved Wi-Fi requirement on top of the transfer check's conditions.
        val tunnelReady = enabled && !account.busy && wifi.saved && !probe.running
        // The click lambda is remembered per fixture and activity, so Secondary receives the same
        // instance across recompositions.
        val hotspotLauncher = remember(fixture, activity) { {
            // Gallery fixtures never start the real probe.
            if (fixture == null) {
                val prefs = activity.getSharedPreferences("gateway-test", Context.MODE_PRIVATE)
                val savedPort = prefs.getInt("port", 0)
                // Same gate as the transfer check: a saved port and consent already granted,
                // otherwise only a message. The hotspot_test extra is what tells the service this
                // is the hotspot check.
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

/**
 * Starts one send of the given report. The caller's button is disabled while sending is true, so
 * sends do not run in parallel from one dialog.
 */
private fun sendReport(scope: CoroutineScope, sending: MutableState<Boolean>, sendFailed: MutableState<Boolean>, model: GatewayModel, reportId: String, sentTicket: MutableState<Long?>) {
    // Sending is set before the coroutine starts, so the button disables at once. Clearing sendFailed
    // hides the old error during a resend.
    sending.value = true
    sendFailed.value = false
    // sendGatewayReport stores the ticket, marks a failure for retry, and clears sending on every exit.
    scope.launch { sendGatewayReport(model, reportId, sentTicket, sendFailed, sending) }
}

/**
 * Body of the error dialog: the error text, an optional send-to-support block, a save button and,
 * in developer builds, a copy button.
 */
@Composable
private fun ColumnScope.ReportDialogContent(message: String, reportId: String?, sending: MutableState<Boolean>, sendFailed: MutableState<Boolean>, scope: CoroutineScope, sentTicket: MutableState<Long?>, model: GatewayModel, typography: Typography, pendingReport: MutableState<String?>, saveReport: () -> Unit, clipboard: Boolean, copyClipboard: () -> Unit, copyStatus: MutableState<String>) {
    // The message is shown together with ErrorMessages, the list of known errors that StableText
    // receives.
    StableText(message, ErrorMessages, MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(8.dp))
    // The send button and its failure note appear only when the error has a report id. Label
    // priority is sending, then sent with the ticket number, then failed, then the first offer; a
    // stored ticket 42 gives the sent label ending in #42.
    reportId?.let { id ->
        val reportSubject = when {
            sending.value -> "Отправляем отчет"
            sentTicket.value != null -> "Отчет отправлен в обращение #${sentTicket.value}"
            sendFailed.value -> "Повторить отправку"
            else -> "Отправить отчет в поддержку"
        }
        // Disabled while sending or once a ticket is set, so an accepted report is not sent
        // again from this dialog.
        Secondary(reportSubject, !sending.value && sentTicket.value == null, remember(sending, sendFailed, scope, sentTicket, model, id) { { sendReport(scope, sending, sendFailed, model, id, sentTicket) } })
        if (sendFailed.value) Text("Не удалось отправить отчет. Попробуй еще раз или сохрани его.", style = typography.bodyMedium)
    }
    // The save label comes from an exact match on the shared status text written by the save flow,
    // so changing those strings stops the relabel.
    val reportFileSubject = when (copyStatus.value) {
        "Отчет сохранен" -> "Отчет сохранен"
        "Не удалось сохранить отчет" -> "Повторить сохранение"
        else -> "Сохранить отчет"
    }
    // The save flow reads the report id from pendingReport.
    Secondary(reportFileSubject, onClick = remember(pendingReport, reportId, saveReport) { { pendingReport.value = reportId; saveReport() } })
    // clipboard is the developer-tools flag from renderContent, so copying is offered only when
    // those tools are on.
    if (clipboard) {
        // Relabeled by an exact match on the status texts that copyReport writes.
        val clipboardSubject = when (copyStatus.value) {
            "Отчет скопирован" -> "Отчет скопирован"
            "Не удалось скопировать отчет" -> "Повторить копирование"
            else -> "Скопировать отчет"
        }
        Secondary(clipboardSubject, onClick = copyClipboard)
    }
}
