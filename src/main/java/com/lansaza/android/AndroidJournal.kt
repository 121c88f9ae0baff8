/*
 * Records connection events in a persistent journal and uploads them in the background. A single
 * shared instance, created only when the journal build flag is on, owns a store under the
 * no-backup directory, a sender that flushes that store through an HTTPS transport, and a loop on
 * the IO dispatcher that calls the sender repeatedly. Callers begin a journal, add events or
 * translated lifecycle facts by id, and finish it, which also wakes the upload loop. Store calls
 * are wrapped so that failures give null instead of throwing.
 */
package com.lansaza.android

import android.content.Context
import android.system.ErrnoException
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AndroidJournal private constructor(context: Context) {
    companion object {
        @Volatile private var shared: AndroidJournal? = null

        /**
         * Returns null when the journal flag is off. Otherwise double-checked locking on the
         * companion builds one instance from the application context.
         */
        fun get(context: Context): AndroidJournal? =
            if (!BuildConfig.CONNECTION_JOURNAL_ENABLED) null else shared ?: synchronized(this) {
                shared ?: AndroidJournal(context.applicationContext).also { shared = it }
            }

        /**
         * SocketTimeoutException is an IOException, so it must be matched before the IO case.
         * Anything unmatched maps to "invalid_state".
         */
        fun exceptionReason(error: Exception) = when (error) {
            is CancellationException -> "cancelled"
            is SocketTimeoutException -> "socket_timeout"
            is SecurityException -> "permission_failure"
            is IOException -> "io_failure"
            else -> "invalid_state"
        }

        /**
         * Walks the cause chain starting at the error itself, looking at no more than six
         * throwables, and returns the errno of the first ErrnoException found, or 0 if there is
         * none. For example, an IOException caused by an ErrnoException with errno 111 yields
         * 111L.
         */
        fun exceptionCode(error: Exception) = generateSequence<Throwable>(error) { it.cause }
            .take(6)
            .filterIsInstance<ErrnoException>()
            .firstOrNull()
            ?.errno
            ?.toLong()
            ?: 0L

        /**
         * Listed codes pass through unchanged and an empty code stays empty. Any other code
         * collapses to "other", so only listed values reach the journal.
         */
        fun accountReason(code: String) = if (code in accountReasons) {
            code
        } else if (code.isEmpty()) {
            ""
        } else {
            "other"
        }

        /**
         * Stages whose "failed" outcome can be split into sub-component events by the "stage" fact
         * in lifecycle.
         */
        private val probeStages = setOf(
            "gateway.data_probe",
            "gateway.data_health_attempt",
            "gateway.idle_probe",
        )
        /**
         * When lifecycle sees one of these outcomes, it copies the outcome unchanged into the
         * event reason.
         */
        private val failureReasons = setOf(
            "permission_failure",
            "io_failure",
            "invalid_state",
            "tls_failure",
            "connect_failure",
            "socket_timeout",
            "unexpected_failure",
            "invalid_input",
            "timeout",
            "cancelled",
            "adb_debugging_off",
            "adb_port_unavailable",
            "adb_pairing_required",
        )
        private val accountReasons = setOf(
            "invalid_token",
            "access_required",
            "access_expired",
            "scope_required",
            "trial_foreign",
            "trial_used",
            "trial_vpn",
            "invalid_request",
            "rate_limited",
            "not_found",
            "device_not_found",
            "device_conflict",
            "device_paused",
            "device_moving",
            "registration_superseded",
            "device_limit",
            "slot_occupied",
            "update_required",
            "region_unavailable",
            "region_mismatch",
            "unavailable",
        )
        /**
         * Allow-list for lifecycle; any stage missing from it is dropped without recording.
         */
        private val lifecycleStages = setOf(
            "awg.preflight",
            "awg.profile",
            "awg.routes",
            "awg.tun",
            "awg.native",
            "awg.network",
            "awg.dns",
            "awg.dns_udp",
            "awg.dns_tcp",
            "awg.https",
            "awg.https_connect",
            "awg.https_tls",
            "awg.https_response",
            "awg.handshake",
            "awg.cleanup",
            "awg.probe",
            "adb.identity",
            "adb.pair",
            "adb.pairing",
            "adb.connect",
            "adb.port_recovery",
            "broker.probe",
            "broker.launch",
            "broker.read",
            "broker.validate",
            "broker.failure",
            "gateway.shell_launch",
            "gateway.shell.prepare",
            "gateway.shell",
            "gateway.network",
            "gateway.relay",
            "gateway.acceptance",
            "gateway.attach",
            "gateway.wifi_capabilities",
            "gateway.idle_probe",
            "gateway.data_probe",
            "gateway.data_health",
            "gateway.data_health_attempt",
            "gateway.hotspot",
            "gateway.hotspot.before_start",
            "gateway.hotspot.at_failure",
            "gateway.hotspot.after_cleanup",
            "gateway.relay_routing",
            "gateway.relay_gateway",
            "gateway.relay_forward",
            "gateway.relay_sockets",
            "gateway.relay_binding",
            "gateway.relay_start",
            "gateway.relay_lifecycle",
            "gateway.relay_nonfatal",
            "gateway.share",
            "gateway.underlying",
            "gateway.upstream",
            "gateway.liveness",
            "gateway.cleanup",
            "gateway.failure_alt_dns",
            "awg.runtime",
            "awg.udp_stability",
        )
    }

    /**
     * The SupervisorJob keeps the scope alive if a child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = ConnectionJournalStore(
        File(context.noBackupFilesDir, "connection-journals"),
        BuildConfig.VERSION_NAME,
        BuildConfig.VERSION_CODE,
    )
    /**
     * Conflated, so repeated finish calls collapse into one pending wake-up and trySend never
     * suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * The post lambda reads transport when it is called. Transport's initializer runs before init,
     * so transport is set before the loop first flushes.
     */
    private val sender = ConnectionJournalSender(
        store,
        { AccountRepository.forApp(context).session() },
        { path, body -> transport.post(path, body) })
    private val transport = SupportHttpTransport(
        AppEndpoint.url("vpn/connection-journal"),
        CONNECTION_JOURNAL_BYTES,
        Diagnostics.forApp(context)::openAppHttps)

    init {
        // Recovers interrupted journals before the upload loop starts. A failure here is
        // swallowed.
        safe { store.recoverInterrupted() }
        scope.launch {
            while (true) {
                // A non-null result is a wait in milliseconds before the next flush. Null means
                // the loop waits for a wake-up instead.
                val delayMillis = try {
                    sender.flush()
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop instead of turning into
                    // a retry.
                    throw error
                } catch (_: Exception) {
                    // Any other failure schedules a retry after 15 s.
                    15_000L
                }
                // Without a delay, wait for a wake-up, but no longer than 15 s.
                if (delayMillis != null) {
                    delay(delayMillis)
                } else {
                    withTimeoutOrNull(15_000L) { wake.receive() }
                }
            }
        }
    }

    fun begin(owner: String?) = safe { store.begin(owner) }
    /**
     * A failing store call gives null, which counts as inactive.
     */
    fun active(id: String) = safe { store.active(id) } == true
    /**
     * Yields null when the store call throws.
     */
    fun owns(id: String, owner: String?) = safe { store.owns(id, owner) }

    fun event(
        id: String?,
        source: String,
        stage: String,
        result: String,
        code: Long = 0,
        reason: String = "",
        once: Boolean = false,
    ) {
        // A null id means no journal is open, so the event is dropped.
        if (id == null) return
        safe {
            store.append(id, source, stage, result, code, reason, once = once)
        }
    }

    fun finish(
        id: String?,
        result: String,
        reason: String = "",
        stage: String = "disconnect",
    ) {
        if (id == null) return
        // Writes a terminal event as source "app", then wakes the loop so the journal is uploaded
        // without waiting up to 15 s.
        safe { store.append(id, "app", stage, result, reason = reason, terminal = true) }
        wake.trySend(Unit)
    }

    fun lifecycle(id: String?, stage: String, outcome: String, facts: Map<String, Long>) {
        // Translates a stage, outcome and numeric facts into one journal event. Stages outside the
        // allow-list and the filtered stage/outcome pairs below produce nothing.
        if (id == null || stage !in lifecycleStages) return
        if (stage == "gateway.data_health") return
        if (stage == "gateway.data_health_attempt" && outcome == "complete") return
        if (stage == "gateway.relay_routing" && outcome == "complete") return
        // The code is the first present fact in this priority order. For example, facts {status=3,
        // errno=5} give 3.
        val code = facts["hotspot_code"] ?: facts["failure"] ?: facts["status"]
            ?: facts["code"] ?: facts["errno"] ?: 0L
        // Nonfatal relay issues become pending events named by the "source" fact. For example,
        // source 3 gives stage "gateway.relay_nonfatal.udp_send".
        if (stage == "gateway.relay_nonfatal") {
            val component =
                when (facts["source"]) {
                    1L -> "reply_receive"
                    2L -> "udp_open"
                    3L -> "udp_send"
                    4L -> "udp_fragmentation"
                    5L -> "udp_path_mtu"
                    else -> "other"
                }
            event(id, "system", "$stage.$component", "pending", code)
            return
        }
        // For the hotspot stage, code 209 is shown as "timeout" whatever the reported outcome.
        val displayOutcome = if (stage == "gateway.hotspot" && code == 209L) {
            "timeout"
        } else {
            outcome
        }
        // For example, "retry" becomes "pending", and an unlisted outcome such as "failed" becomes
        // "error".
        val result = when (displayOutcome) {
            "complete", "ready", "observed" -> "ok"
            "retry", "unavailable" -> "pending"
            "cancelled" -> "cancelled"
            "timeout", "socket_timeout" -> "timeout"
            "start" -> "begin"
            else -> "error"
        }
        // Hotspot codes are checked before outcome-based reasons. For example, outcome
        // "io_failure" gives result "error" with reason "io_failure".
        val meaning =
            when {
                stage == "gateway.hotspot" && code == 209L -> "timeout"
                stage == "gateway.hotspot" && code == 207L -> "already_active"
                stage == "gateway.hotspot" && code == 208L -> "hotspot_rejected"
                displayOutcome == "lost" -> "network_lost"
                displayOutcome == "unconfirmed" ||
                    displayOutcome == "cleanup_failed" -> "cleanup_unconfirmed"
                displayOutcome == "unavailable" -> "unavailable"
                displayOutcome in failureReasons -> displayOutcome
                else -> ""
            }
        // A failed probe with a known "stage" fact is recorded under a sub-stage instead. For
        // example, stage=3 with code 1 on "gateway.idle_probe" gives "gateway.idle_probe.dns_tcp"
        // with result timeout and reason socket_timeout.
        if (stage in probeStages && outcome == "failed") {
            val component = when (facts["stage"]) {
                1L -> "dns_udp_profile"
                2L -> "dns_udp_fallback"
                3L -> "dns_tcp"
                4L -> "https"
                else -> null
            }
            // An unknown "stage" fact falls through to the generic event below.
            if (component != null) {
                event(
                    id,
                    "system",
                    "$stage.$component",
                    if (code == 1L) "timeout" else "error",
                    code,
                    if (code == 1L) "socket_timeout" else meaning,
                )
                return
            }
        }
        event(id, "system", stage, result, code, meaning)
    }

    /**
     * Any Exception becomes null, so callers cannot tell a failure apart from a block that
     * returned null.
     */
    private fun <T> safe(block: () -> T): T? = try {
        block()
    } catch (_: Exception) {
        null
    }
}
