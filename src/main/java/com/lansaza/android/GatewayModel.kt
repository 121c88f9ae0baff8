/*
 * Holds the state for gateway setup: whether a profile file exists, the Wi-Fi settings draft, the
 * chosen profile source and the progress of ADB bootstrap operations. Each piece lives in a
 * private or internal MutableStateFlow and is exposed read-only. Long work runs in viewModelScope,
 * and results are written back into those flows. Helper classes receive this@GatewayModel and
 * update its internal fields. The generation counter tags each operation or import, and cancel
 * advances it so earlier tokens stop matching. The job and active fields let cancel and onCleared
 * stop or close whatever is running.
 */
package com.lansaza.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AtomicFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.json.JSONException

internal class GatewayModel(application: Application) : AndroidViewModel(application) {
    val diagnostics = Diagnostics.forApp(application)
    internal val account by lazy { AccountRepository.forApp(application) }
    /**
     * noBackupFilesDir keeps the profile out of backups; the base file's presence alone sets
     * profile.
     */
    internal val profileFile = AtomicFile(File(application.noBackupFilesDir, "profile.conf"))
    /**
     * The initial profile flag comes only from whether the base file exists. It is internal so
     * helpers such as GatewayModelOperation can publish state through it.
     */
    internal val mutable = MutableStateFlow(
        GatewayState(profile = profileFile.baseFile.exists())
    )
    val state: StateFlow<GatewayState> = mutable.asStateFlow()
    internal val wifiStore = WifiSettingsStore(application)
    private val mutableWifi = MutableStateFlow(WifiSettingsState())
    val wifiSettings: StateFlow<WifiSettingsState> = mutableWifi.asStateFlow()
    /**
     * Holds the last settings read or saved successfully. It stays null when nothing was stored or
     * the read failed, so a draft never matches it.
     */
    private var savedWifi: WifiSettings? = null
    private val sourcePreferences = application.getSharedPreferences(
        "connection-source",
        Context.MODE_PRIVATE
    )
    /**
     * Falls back to "account" both when the key is missing and when the stored value is null.
     */
    private val mutableSource =
        MutableStateFlow(sourcePreferences.getString("selected", "account") ?: "account")
    val profileSource: StateFlow<String> = mutableSource.asStateFlow()
    /**
     * The listener is kept in a field so onCleared unregisters the same instance.
     * SharedPreferences keeps only a weak reference to registered listeners.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        if (key == "selected") {
            mutableSource.value = preferences.getString("selected", "account") ?: "account"
        }
    }
    /**
     * Set by code outside this class. cancel and onCleared read it to stop a running bootstrap.
     */
    internal var active: AdbBootstrap? = null
    internal var activeSetupAttempt: String? = null
    internal var job: Job? = null
    /**
     * Each operation or import takes ++generation as its token. If an import holds token 3 and
     * cancel raises the counter to 4, that token no longer equals generation.
     */
    internal var generation = 0L

    init {
        sourcePreferences.registerOnSharedPreferenceChangeListener(listener)
        // Until this load finishes, the state reports loading, and editWifi and saveWifi return
        // early. On failure the draft is default WifiSettings with saved false and an error
        // message.
        viewModelScope.launch {
            val result = loadWifiSettings()
            savedWifi = result.getOrNull()
            mutableWifi.value = WifiSettingsState(
                draft = savedWifi ?: WifiSettings(),
                loading = false,
                saved = savedWifi != null,
                error = if (result.isFailure) {
                    "Не удалось прочитать параметры сети."
                } else {
                    null
                }
            )
        }
        // Load the native backend off the main thread and record whether it succeeded.
        viewModelScope.launch(Dispatchers.IO) {
            diagnostics.event("awg.load", "start")
            // Reading version forces the native backend to load. runCatching turns a load failure
            // into a Failure result instead of a crash, and updateGatewayStatus receives it on
            // Main.
            val result = runCatching { GoBackend(application).version }
            diagnostics.event("awg.load", if (result.isSuccess) "complete" else "failed")
            diagnostics.event("app.start", "complete")
            withContext(Dispatchers.Main) { updateGatewayStatus(result) }
        }
    }

    /**
     * JSONException comes from toString(2). The result is null when there is no session or
     * supportReport returns null.
     */
    @Throws(JSONException::class)
    internal fun reportBody(id: String): String? {
        val session = account.session() ?: return null
        return diagnostics.supportReport(id, session.accountId)?.toString(2)
    }

    /**
     * Returns null without a session, without a report, on a non-200 status, or when ticketNumber
     * is absent, because optLong then yields 0, which fails the > 0 check.
     */
    internal suspend fun sendReport(id: String): Long? = withContext(Dispatchers.IO) {
        val session = account.session() ?: return@withContext null
        val report = diagnostics.supportReport(id, session.accountId) ?: return@withContext null
        val response = AccountApi(diagnostics).post("support/report", report, session.token)
        val ticket = response.body.optLong("ticketNumber")
        if (response.status == 200 && ticket > 0L) ticket else null
    }

    fun editWifi(value: WifiSettings) {
        val current = mutableWifi.value
        // Edits are ignored while loading or saving, or while AwgProbe runs. Reverting to the
        // saved values sets saved back to true.
        if (current.loading || current.saving || AwgProbe.state.value.running) return
        mutableWifi.value = current.copy(draft = value, saved = value == savedWifi, error = null)
    }

    fun saveWifi() {
        val current = mutableWifi.value
        // The current snapshot is both what gets saved and the base for the result. editWifi
        // rejects edits while saving is true, so the snapshot's draft is still the draft when the
        // result arrives.
        if (current.loading || current.saving || !WifiSettingsRules.valid(current.draft)) return
        mutableWifi.value = current.copy(saving = true, error = null)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { SaveWifiSettings(this@GatewayModel, current).save() }
            if (result.isSuccess) savedWifi = current.draft
            mutableWifi.value = current.copy(
                saving = false,
                saved = result.isSuccess,
                error = if (result.isFailure) "Не удалось сохранить параметры сети." else null
            )
        }
    }

    /**
     * The flag is set before the coroutine launches, so a second tap returns early even before the
     * retry starts.
     */
    internal var cleanupRetryInFlight = false

    fun retryGatewayCleanup() {
        val current = GatewayShare.state.value
        if (!current.cleanupRequired || !current.cleanupRetryable || cleanupRetryInFlight) return
        val attempt = current.cleanupAttempt
        val journal = AndroidJournal.get(getApplication())
        cleanupRetryInFlight = true
        viewModelScope.launch { GatewayCleanupRetry(journal, attempt, current, this@GatewayModel).run() }
    }

    fun dismissError() {
        mutable.value = mutable.value.copy(error = null, reportId = null)
    }

    fun deleteProfile(useAccount: Boolean = false) {
        // Returns unchanged when manual profiles are disabled or while another operation is busy.
        if (!BuildConfig.ALLOW_MANUAL_PROFILES || mutable.value.busy) return
        profileFile.delete()
        mutable.value = mutable.value.copy(profile = false)
    }

    fun importProfile(uri: Uri) {
        if (!BuildConfig.ALLOW_MANUAL_PROFILES || mutable.value.busy) return
        // A fresh token; importProfile(id, uri) applies its result only while it is current.
        val token = ++generation
        // busy is set before launching, so a second importProfile call returns at the check above.
        mutable.value = mutable.value.copy(busy = true, error = null)
        viewModelScope.launch { importProfile(token, uri) }
    }

    fun pair(port: String, code: String) {
        // Both parsers must succeed. Any exception becomes a Failure that shows the input error
        // and starts no operation.
        val parsed = runCatching {
            BootstrapContract.port(port) to BootstrapContract.pairingCode(code)
        }
        if (parsed.isFailure) {
            mutable.value =
                mutable.value.copy(error = "Введи порт и шестизначный код из настроек Android.")
            return
        }
        operation("adb.pair") { client ->
            val portAndCode = parsed.getOrThrow()
            client.pair(portAndCode.first, portAndCode.second)
            // Pairing produces no BootstrapResult to report, so the block returns null.
            null
        }
    }

    fun probe(port: String) {
        val parsed = runCatching { BootstrapContract.port(port) }
        if (parsed.isFailure) {
            mutable.value = mutable.value.copy(
                error = "Введи порт подключения из настроек беспроводной отладки."
            )
            return
        }
        operation("broker.probe") { client ->
            val value = parsed.getOrThrow()
            val result = client.probe(value)
            // The port is stored only when the probe reports support.
            if (result.supported) {
                getApplication<Application>()
                    .getSharedPreferences("gateway-test", Context.MODE_PRIVATE)
                    .edit().putInt("port", value).apply()
            }
            result
        }
    }

    private fun operation(
        action: String,
        block: (AdbBootstrap) -> BootstrapResult?
    ) {
        // Refuses to start while another operation is busy or AwgProbe runs. The job is kept so
        // cancel can stop it.
        if (mutable.value.busy || AwgProbe.state.value.running) return
        val token = ++generation
        mutable.value = mutable.value.copy(
            preparation = Preparation.WORKING,
            busy = true,
            cancellable = true,
            message = "Проверяем доступ",
            error = null,
            reportId = null
        )
        job = viewModelScope.launch {
            GatewayModelOperation(token, this@GatewayModel, action, block).run()
        }
    }

    internal fun showPreparationFailure(message: String, reportId: String?) {
        mutable.value = mutable.value.copy(
            preparation = Preparation.FAILED,
            busy = false,
            cancellable = false,
            error = message,
            reportId = diagnostics.finishReport(reportId, true)
        )
    }

    fun cancel() {
        if (!mutable.value.cancellable) return
        // The bootstrap and setup attempt are captured before the fields are cleared, so
        // cancelOperation on IO still gets them.
        val bootstrap = active
        val setupAttempt = activeSetupAttempt
        // Advancing generation makes any result from the cancelled operation's token stale.
        generation += 1
        job?.cancel()
        active = null
        activeSetupAttempt = null
        mutable.value = mutable.value.copy(
            preparation = Preparation.REQUIRED,
            busy = false,
            cancellable = false,
            message = "Проверка отменена"
        )
        viewModelScope.launch(Dispatchers.IO) { cancelOperation(bootstrap, setupAttempt) }
    }

    override fun onCleared() {
        sourcePreferences.unregisterOnSharedPreferenceChangeListener(listener)
        // close runs on a plain thread because viewModelScope is already cancelled by the time
        // onCleared is called.
        active?.let { Thread { it.close() }.start() }
    }
}
