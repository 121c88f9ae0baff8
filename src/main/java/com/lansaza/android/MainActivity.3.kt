package com.lansaza.android

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class MainActivity : ComponentActivity() {

    /** Content of the main scaffold: the current screen and, on failure, the error dialog. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun renderContent(
        state: GatewayState,
        probe: AwgProbeUi,
        scroll: ScrollState,
        metrics: SessionMetricsUi,
        scheme: ColorScheme,
        console: GatewayShareUi,
        wifi: WifiSettings,
        wifiState: WifiSettingsState,
        updateWifi: (WifiSettings) -> Unit,
        ui: AccountUi,
        screen: MutableState<String>,
        fixture: GalleryFixture?,
        model: AccountModel,
        providerKnown: Boolean,
        exportLogs: () -> Unit,
        debugUnlocked: Boolean,
        copyLogsAction: () -> Unit,
        preparationReady: Boolean,
        gatewayModel: GatewayModel,
        message: (String) -> Unit,
        journal: AndroidJournal,
        accountPermissionJob: MutableState<Job?>,
        consoleActionPending: MutableState<Boolean>,
        permission: ManagedActivityResultLauncher<*, *>,
        gameServerModeSaving: Boolean,
        homeMenu: MutableState<Boolean>,
        gameSelection: MutableState<String>,
        consoleType: MutableState<String>,
        wifiSecretVisible: MutableState<Boolean>,
        wifiEditConfirmed: MutableState<Boolean>,
        installedVersion: MutableState<Long?>,
        pairingBusy: MutableState<Boolean>,
        launching: MutableState<Boolean>,
        settingsTab: MutableState<String>,
        accountLauncher: ManagedActivityResultLauncher<*, *>,
        themeMenu: MutableState<Boolean>,
        themeMode: MutableState<String>,
        themePreference: SharedPreferences,
        setInstallMode: (String) -> Unit,
        installMode: MutableState<String>,
        latestReleaseRefresh: () -> Unit,
        bootVerified: Boolean,
        updateAvailable: Boolean,
        dialogScope: CoroutineScope,
        typography: Typography,
        reportExpanded: MutableState<Boolean>,
        reportText: MutableState<String?>,
        localInsets: PaddingValues,
    ) {
        // The outer column applies system insets and IME padding, so the whole screen shifts above
        // the keyboard.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(localInsets)
                    .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Width is capped at 600 dp and centered by the outer column. verticalScroll comes
            // before padding, so the 20 dp padding scrolls along with the content.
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
                // Only the listed screen keys render anything. Any other value leaves the scroll
                // area empty.
                when (screen.value) {
                    "account" -> {
                        CardBlock { accountCard(ui, fixture) }
                        when (ui.phase) {
                            // A ready account needs no action here, so the only button returns to
                            // settings.
                            AccountPhase.READY -> Action("Вернуться в настройки") { screen.value = "settings" }
                            AccountPhase.INACTIVE ->
                                Action("Открыть кабинет") {
                                    // The gallery fixture suppresses opening the cabinet.
                                    if (fixture == null) {
                                        openCabinet()
                                    }
                                }

                            // Reconnecting is disabled while an account call or probe is in
                            // progress, so it cannot start a second attempt.
                            AccountPhase.PAUSED ->
                                Action(
                                    "Подключиться",
                                    !ui.busy && !probe.running,
                                ) {
                                    if (fixture == null) {
                                        model.retry()
                                    }
                                }

                            AccountPhase.AVAILABLE -> {
                                // The gateway counts as configured only when the stored port is
                                // above zero. The default of 0 means "not configured", and the
                                // preference is read again on every recomposition.
                                val port = getSharedPreferences("gateway-test", 0).getInt("port", 0)
                                // With a gallery fixture, fixture.gatewayReady stands in for the
                                // port check. Either way the user may go straight to connecting
                                // only when the Wi-Fi settings are also saved.
                                val both =
                                    (if (fixture != null) fixture.gatewayReady else port > 0) && wifiState.saved
                                Action(
                                    if (both) "Перейти к подключению" else "Настроить раздачу",
                                ) {
                                    // With a fixture the button renders but does nothing, so
                                    // gallery states never navigate or call the model.
                                    if (fixture == null) {
                                        screen.value =
                                            when {
                                                both -> "home"
                                                port > 0 && !wifiState.saved -> "console"
                                                else -> "prepare"
                                            }
                                    }
                                }
                            }

                            // Logout is gated the same way as reconnecting.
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
                                // The label and the click action below both branch on the same
                                // failureCode strings. A code added to one `when` must be added to
                                // the other, or the button text and its effect will disagree.
                                Action(
                                    when (ui.failureCode) {
                                        "trial_used" -> "Открыть кабинет"
                                        "slot_occupied" -> "Освободить слот"
                                        "update_required" -> "Открыть сайт"
                                        else -> if (providerKnown) "Подключиться" else "Войти"
                                    },
                                ) {
                                    if (fixture == null) {
                                        // The else branch retries only when a provider is already
                                        // known. Otherwise it starts login, and openCabinet runs
                                        // as that call's callback.
                                        when (ui.failureCode) {
                                            "trial_used" -> openCabinet()
                                            "slot_occupied" -> openCabinet("/cabinet/vpn-slot")
                                            "update_required" -> openCabinet("/app")
                                            else ->
                                                if (providerKnown) {
                                                    model.retry()
                                                } else {
                                                    model.startLogin { openCabinet() }
                                                }
                                        }
                                    }
                                }
                                // Saving the report is always offered on failure. Copying it is
                                // offered only when debug is unlocked.
                                Secondary("Сохранить отчет", onClick = exportLogs)
                                if (debugUnlocked) {
                                    Secondary("Скопировать отчет", onClick = copyLogsAction)
                                }
                            }

                            // While the account is opening or loading the profile, the button is
                            // shown disabled with a no-op action.
                            AccountPhase.OPENING, AccountPhase.LOADING_PROFILE ->
                                Action("Подождем", false) {}

                            else ->
                                Action(
                                    if (ui.phase == AccountPhase.WAITING) "Открыть страницу входа" else "Войти",
                                ) { accountAction(fixture, ui, model, this@MainActivity) }
                        }
                    }

                    "prepare" -> {
                        StableText(
                            setupMessage(state.message),
                            setupMessages,
                            MaterialTheme.typography.bodyLarge,
                            Color.Unspecified,
                            true,
                        )
                        // The first step points the user to developer options for wireless
                        // debugging before the prepare cards.
                        SettingsSection("1. Включи беспроводную отладку") {
                            PreferenceRow(
                                title = "Открыть настройки Android",
                                subtitle = "Параметры разработчика",
                                onClick = { openSettingsAction(fixture, this, this@MainActivity) },
                            )
                        }
                        CardBlock { prepareSection(scheme, state, installedVersion, fixture, gatewayModel, pairingBusy) }
                        CardBlock { homeStatusCard(scheme, state, launching, fixture, gatewayModel, this) }
                    }

                    "home" -> {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            val port = getSharedPreferences("gateway-test", 0).getInt("port", 0)
                            // Unlike the AVAILABLE check on the account screen, home readiness
                            // also requires preparationReady.
                            val ready =
                                preparationReady &&
                                    (if (fixture != null) fixture.gatewayReady else port > 0) &&
                                    wifiState.saved
                            Text(
                                text =
                                    when {
                                        console.cleanupRequired ->
                                            if (console.cleanupRetryable) {
                                                "Проверь остановку раздачи"
                                            } else {
                                                "Принудительно останови приложение в настройках Android и открой снова."
                                            }

                                        console.running ->
                                            if (console.ready) {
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
                            // When cleanup is required but not retryable, no button is shown at
                            // all. The title then tells the user to force-stop the app instead.
                            if (!console.cleanupRequired || console.cleanupRetryable) {
                                Action(
                                    when {
                                        console.cleanupRequired -> "Повторить остановку"
                                        console.running -> "Остановить"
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
                                        if (console.cleanupRequired || console.running) {
                                            true
                                        } else if (state.busy) {
                                            state.cancellable
                                        } else {
                                            !(
                                                ui.busy || probe.running ||
                                                    accountPermissionJob.value != null
                                            )
                                        },
                                ) {
                                    consoleAction(
                                        fixture,
                                        console,
                                        gatewayModel,
                                        this@MainActivity,
                                        state,
                                        ui,
                                        message,
                                        preparationReady,
                                        ready,
                                        port,
                                        wifiState,
                                        journal,
                                        this,
                                        permission,
                                        accountPermissionJob,
                                        consoleActionPending,
                                    )
                                }
                            }
                        }
                        // The game server mode menu stays visible even when disabled, so the
                        // current selection remains readable.
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "Игровые серверы",
                                color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Changing the game server mode is blocked while sharing runs, cleanup
                            // is pending, a probe or account call is in progress, a gateway task
                            // is busy or a previous mode change is still saving.
                            val menuEnabled =
                                !console.running && !console.cleanupRequired && !probe.running &&
                                    !ui.busy && !state.busy && !gameServerModeSaving
                            // homeMenu can stay true after the menu becomes disabled. Gating it
                            // here keeps the menu from showing open in that case.
                            val menuOpen = homeMenu.value && menuEnabled
                            ExposedDropdownMenuBox(
                                expanded = menuOpen,
                                onExpandedChange = { value: Boolean -> if (menuEnabled) homeMenu.value = value },
                            ) {
                                exposedMenuContent(
                                    scheme,
                                    menuOpen,
                                    homeMenu,
                                    menuEnabled,
                                    gameSelection,
                                    fixture,
                                    this@MainActivity,
                                    model,
                                    this@ExposedDropdownMenuBox,
                                )
                            }
                        }
                        // The metric labels and values are paired by position, so both lists must
                        // keep the same order and length.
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
                                if (console.ready) "Подключение консоли" else "Консоль не подключена",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Passes the screen key "console" to message, the same way the
                            // settings rows pass "licenses" and "prepare".
                            Secondary("Подключить консоль") { message("console") }
                        }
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
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                            // The corner shapes assume exactly two buttons. Index 0 gets the left
                            // corners and every later index the right ones, so a third entry would
                            // need its own shape.
                            listOf("playstation" to "PlayStation", "xbox" to "Xbox").forEachIndexed { index, (value, label) ->
                                SegmentedButton(
                                    selected = consoleType.value == value,
                                    onClick = { selectConsoleTypeAction(value, consoleType) },
                                    shape =
                                        if (index == 0) {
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
                        // The instruction changes once the console-side network is ready.
                        Text(
                            if (console.ready) "Подключи консоль к этой сети." else "Задай имя сети и пароль для подключения консоли.",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        WifiSettingsFields(
                            wifi,
                            wifiSecretVisible.value,
                            !wifiState.loading && !wifiState.saving && !probe.running && !console.running,
                            onSsidChange = { next -> setWifiSsidAction(updateWifi, wifi, next) },
                            onPasswordChange = { next -> setWifiPasswordAction(updateWifi, wifi, next) },
                            onPasswordVisibilityChange = {
                                wifiSecretVisible.value = !wifiSecretVisible.value
                            },
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Action(
                                when {
                                    wifiState.saving -> "Сохраняем"
                                    else -> "Сохранить параметры"
                                },
                                !wifiState.loading && !wifiState.saving &&
                                    !wifiState.saved && WifiSettingsRules.valid(wifi),
                            ) { saveWifiAction(fixture, gatewayModel, wifiEditConfirmed) }
                            StableText(
                                wifiState.error
                                    ?: when {
                                        console.ready -> "Раздача работает. Введи эти данные на консоли."
                                        wifiState.saved -> "Параметры сохранены. Раздача еще не подключена."
                                        else -> "Сохрани имя сети и пароль."
                                    },
                                wifiFormMessages,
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
                            // The proxy hint is shown only for PlayStation.
                            if (consoleType.value == "playstation") {
                                Text(
                                    "Прокси не используй.",
                                    color = scheme.onSurfaceVariant,
                                )
                            }
                        }
                    }

                    "settings" -> {
                        // With debug unlocked, any tab other than "general" shows about and
                        // diagnostics. All other cases show the general settings.
                        if (debugUnlocked && settingsTab.value != "general") {
                            SettingsSection("О приложении") {
                                AboutInfo()
                            }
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
                                    onClick = { message("licenses") },
                                )
                            }
                        } else {
                            SettingsSection("Профиль") {
                                profileSection(
                                    providerKnown,
                                    ui,
                                    fixture,
                                    gameServerModeSaving,
                                    state,
                                    probe,
                                    message,
                                    model,
                                    gatewayModel,
                                    accountLauncher,
                                )
                            }
                            if (ui.error != null) {
                                CardBlock {
                                    Text(
                                        ui.error,
                                        color = scheme.error,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // The inline account action is offered only when a provider is
                                    // known. Without one, the error text is shown alone.
                                    if (providerKnown) {
                                        // This label mapping has its own codes, including
                                        // "device_conflict", separate from the FAILED branch on
                                        // the account screen.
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
                                            // retryAction receives the activity, so non-retry
                                            // codes can open the cabinet or log out from here.
                                            retryAction(fixture, ui, this@MainActivity, model)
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
                                        themeMenuContent(this@ExposedDropdownMenuBox, scheme, themeMode, themeMenu)
                                    }
                                    // exposedDropdownSize makes the menu as wide as the anchor
                                    // Surface. The 8 dp offset leaves a gap below it.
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
                                        // themeSelectAction for storage, so the keys must match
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
                                                    themeSelectAction(mode, fixture, themePreference, themeMode, themeMenu)
                                                },
                                                trailingIcon = { themeItemText(mode, themeMode) },
                                            )
                                        }
                                    }
                                }
                                SettingsGroup {
                                    settingsGroupContent(setInstallMode, installMode, scheme)
                                }
                                SettingsGroup {
                                    // Leads to the prepare screen through message, showing the
                                    // current preparation state as the subtitle.
                                    PreferenceRow(
                                        title = "Доступ к раздаче",
                                        subtitle = preparationLabel(state.preparation),
                                        onClick = { message("prepare") },
                                    )
                                }
                            }
                            // The general tab shows its own about section only when debug is
                            // locked, because unlocking moves "О приложении" to the other tab.
                            if (!debugUnlocked) {
                                SettingsSection("О приложении") {
                                    aboutSection(latestReleaseRefresh, message, bootVerified, updateAvailable)
                                }
                            }
                        }
                    }
                }
            }
        }
        // A gateway error takes precedence over a probe error. The report id is taken from
        // whichever error is shown, so both always come from the same source.
        val dialogError = state.error ?: probe.error
        if (dialogError != null) {
            val dialogReportId = (if (state.error != null) state.reportId else probe.reportId)
            // These states are keyed by the report id, so copy and export status reset when a
            // different report is shown. The export error uses rememberSaveable, so it also
            // survives activity recreation.
            val reportCopied = remember(dialogReportId) { mutableStateOf(false) }
            val reportExportError =
                rememberSaveable(dialogReportId) { mutableStateOf<String?>(null) }
            val reportExportUri = remember(dialogReportId) { mutableStateOf(false) }
            AppDialog(
                "Не удалось завершить",
                {
                    // Both the gateway error and the probe error are cleared. If only one were
                    // cleared, the dialog would reappear at once with the other error.
                    gatewayModel.dismissError()
                    // With a fixture the shared AwgProbe state is left untouched; only the gateway
                    // model's error is dismissed.
                    if (fixture == null) {
                        AwgProbe.mutable.value = AwgProbe.state.value.copy(error = null)
                    }
                },
            ) {
                appDialogContent(
                    dialogError,
                    dialogReportId,
                    reportCopied,
                    reportExportUri,
                    dialogScope,
                    reportExportError,
                    gatewayModel,
                    typography,
                    reportExpanded,
                    exportLogs,
                    debugUnlocked,
                    copyLogsAction,
                    reportText,
                )
            }
        }
    }

}
