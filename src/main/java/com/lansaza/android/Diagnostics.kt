/*
 * Records app lifecycle events to an append-only JSON-lines journal and feeds support diagnostics,
 * whose collector snapshots are written atomically to a file and offered to an uploader. Most
 * entry points lock on the instance, so collector state, the current support token and account,
 * and the per-attempt traffic set only change under that lock. A session has to be bound with
 * supportDevice before supportBegin succeeds, and supportClear with the same token undoes that
 * binding. report() reads the rotated and current journals back into one pretty-printed JSON
 * document with build and device facts, and forApp hands out one process-wide instance.
 */
package com.lansaza.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class Diagnostics(private val context: Context) {
    /**
     * Current journal; once it passes 128 KiB it is moved to the previous file, so at most two
     * generations are kept.
     */
    private val file = File(context.noBackupFilesDir, "lifecycle.jsonl")
    private val previous = File(context.noBackupFilesDir, "lifecycle.previous.jsonl")
    private val reports = SupportReportCapture()
    private val support = SupportCollector(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    private val supportFile = AtomicFile(File(context.noBackupFilesDir, "support-v1.json"))
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Holds a wrapper rather than the Network itself, so a closer can check by identity that its
     * own binding is still the current one.
     */
    private val tunnelUplink = AtomicReference<Uplink?>()

    /**
     * A fresh wrapper per bind means compareAndSet tells two bindings of the same Network apart.
     */
    private class Uplink(val network: Network)

    /**
     * The uploader's snapshot lambda takes the same lock as the synchronized methods, since it
     * reads collector state that they mutate; a null delay from onStopsPending cancels the
     * scheduled job instead of scheduling one.
     */
    private val uploader = SupportUploader(
        BuildConfig.SUPPORT_UPLOAD_ENABLED,
        SupportHttpTransport(open = { url -> openAppHttps(url) }),
        { trigger -> synchronized(this) { support.snapshot(trigger) } },
        tick = { SystemClock.elapsedRealtime() },
        stops = SupportStopStore(File(context.noBackupFilesDir, "support-stops")),
        onStopsPending = { delayMillis ->
            if (delayMillis != null) SupportUploadJobService.schedule(context, delayMillis)
            else SupportUploadJobService.cancel(context)
        },
    )

    @Synchronized
    internal fun beginReport(accountId: String?, id: String? = null): String? =
        reports.begin(accountId, id)

    /**
     * Without an id the current support account is used; with an id the account is passed only
     * when the journal confirms that account owns the id, otherwise the report begins with no
     * account.
     */
    @Synchronized
    internal fun beginBoundReport(id: String? = null): String? =
        reports.begin(
            supportAccount?.takeIf { id == null || AndroidJournal.get(context)?.owns(id, it) == true },
            id,
        )

    @Synchronized
    internal fun finishReport(id: String?, failed: Boolean): String? = reports.finish(id, failed)

    @Synchronized
    internal fun supportReport(id: String, accountId: String): JSONObject? =
        reports.completed(id, accountId)?.body(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

    internal fun bindTunnelUplink(network: Network): AutoCloseable {
        val value = Uplink(network)
        tunnelUplink.set(value)
        // Clears only if this binding is still current, so closing a stale binding never undoes a
        // newer bind.
        return AutoCloseable { tunnelUplink.compareAndSet(value, null) }
    }

    private fun hasInternetUplink(network: Network) =
        connectivity.getNetworkCapabilities(network)?.run {
            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } == true

    internal fun openAppHttps(url: URL): HttpsURLConnection {
        val network = connectivity.activeNetwork.firstPartyUplink(
            tunnelUplink.get()?.network,
            ::hasInternetUplink,
        )
        // When no network is chosen, the default process routing opens the connection; the cast
        // throws for URLs that do not open an HTTPS connection.
        return (network?.openConnection(url) ?: url.openConnection()) as HttpsURLConnection
    }

    @Synchronized
    internal fun supportDevice(session: AppSession, id: String) {
        // A different token discards state collected for the previous session, while rebinding the
        // same token keeps it.
        if (supportToken != session.token) support.clear()
        supportToken = session.token
        supportAccount = session.accountId
        support.device(id)
        uploader.bind(SupportCredential(session.token, id, session.expires, session.accountId))
    }

    @Synchronized
    internal fun supportClear(session: AppSession) {
        // The uploader is cleared for any token, but local state is reset only for the current
        // one, so clearing an old session cannot wipe a newer one.
        uploader.clear(session.token)
        if (supportToken != session.token) return
        supportToken = null
        supportAccount = null
        support.clear()
        runCatching { supportFile.delete() }
    }

    internal fun supportBegin(attempt: String? = null, expected: AppSession? = null): Boolean =
        synchronized(this) {
            if (supportToken == null) return false
            // An explicit attempt id is accepted only when the expected session matches the bound
            // token and account, so one session's attempt is never recorded under another; a
            // malformed id makes UUID.fromString throw.
            if (attempt != null && (
                    expected == null ||
                        supportToken != expected.token ||
                        supportAccount != expected.accountId
                    )
            ) return false
            support.begin(attempt?.let(UUID::fromString) ?: UUID.randomUUID())
            writeSupport(SupportDiagnosticsV1.Trigger.CONNECT)
            true
        }

    @Synchronized
    internal fun supportConnected() {
        support.connected()
        writeSupport(SupportDiagnosticsV1.Trigger.STATE_CHANGED)
    }

    @Synchronized
    internal fun supportNative(line: String, attempt: String? = null) {
        // Lines that do not parse as measurements are ignored entirely.
        val measurements = SupportMeasurements.parse(line, Instant.now()) ?: return
        if (attempt != null) {
            // A new attempt resets the seen set, so each traffic kind is journaled again once per
            // attempt.
            if (attempt != observedAttempt) {
                observedAttempt = attempt
                observedTraffic.clear()
            }
            val journal = AndroidJournal.get(context)
            supportNativeFirst(journal, attempt, "dns_query", measurements.queries > 0)
            supportNativeFirst(journal, attempt, "dns_reply", measurements.ok > 0)
            supportNativeFirst(journal, attempt, "console_packet", measurements.consolePacketObserved)
            supportNativeFirst(journal, attempt, "console_reply", measurements.consoleReplyObserved)
        }
        if (!support.accept(measurements)) return
        val now = SystemClock.elapsedRealtime()
        // The sentinel check comes first because now minus Long.MIN_VALUE would overflow.
        // Heartbeats are throttled to one per 30 s: after a write at 10_000 ms, a line at 35_000
        // is skipped and one at 40_000 writes.
        if (lastSupportWrite == Long.MIN_VALUE || now - lastSupportWrite >= 30_000) {
            lastSupportWrite = now
            writeSupport(SupportDiagnosticsV1.Trigger.HEARTBEAT)
        }
    }

    private fun supportNativeFirst(
        journal: AndroidJournal?,
        attempt: String,
        traffic: String,
        ok: Boolean,
    ) {
        // add returns false for a kind already seen, so only the first successful observation per
        // attempt reaches the journal.
        if (ok && observedTraffic.add(traffic)) {
            journal?.event(attempt, "traffic", traffic, "ok", once = true)
        }
    }

    internal fun supportResume() = uploader.resume()
    internal fun hasPendingDisconnects() = uploader.hasPendingDisconnects()

    internal suspend fun awaitPendingDisconnects(timeoutMillis: Long) =
        uploader.awaitDisconnected(timeoutMillis)

    @Synchronized
    internal fun supportStop(attempt: String?, failed: Boolean) {
        // A disconnect snapshot is written only when the collector accepts the stop.
        if (support.stop(failed, attempt?.let(UUID::fromString))) {
            writeSupport(SupportDiagnosticsV1.Trigger.DISCONNECTED)
        }
    }

    // State changes and disconnects are offered together with the written body;
    // other triggers are offered before the snapshot is taken.
    private fun writeSupport(trigger: SupportDiagnosticsV1.Trigger) {
        val stopTransition = trigger == SupportDiagnosticsV1.Trigger.STATE_CHANGED ||
            trigger == SupportDiagnosticsV1.Trigger.DISCONNECTED
        if (!stopTransition) uploader.offer(trigger)
        var output: FileOutputStream? = null
        try {
            // A null snapshot ends the call with nothing written or offered for stop transitions.
            val body = support.snapshot(trigger)?.toString() ?: return
            if (stopTransition) uploader.offer(trigger, body)
            output = supportFile.startWrite()
            output.write(body.toByteArray(Charsets.UTF_8))
            supportFile.finishWrite(output)
        } catch (_: Exception) {
            // failWrite runs only if startWrite returned a stream, leaving the last good file in
            // place; failures are counted and surface in report().
            output?.let { runCatching { supportFile.failWrite(it) } }
            writeFailures += 1
        }
    }
    private var supportAccount: String? = null
    private var supportToken: String? = null
    private var lastSupportWrite = Long.MIN_VALUE
    private var observedAttempt: String? = null
    private val observedTraffic = mutableSetOf<String>()
    private var writeFailures = 0L

    @Synchronized
    fun event(
        action: String,
        result: String,
        facts: Map<String, Long> = emptyMap(),
        accountCode: String? = null,
        accountStatus: Int = 0,
        reportFailure: Boolean = true,
        reportId: String? = null,
    ) {
        // Invalid names throw IllegalArgumentException before anything is recorded.
        require(Regex("[a-z_.]{1,48}").matches(action) && Regex("[a-z_]{1,40}").matches(result))
        val captured = reports.recording(reportId)
        // Events without a report id, or whose id is an active recording, feed support
        // diagnostics; an unknown report id only reaches the journals.
        val shared = reportId == null || captured != null
        if (reportFailure && shared && result in reportedFailures) {
            support.failure(
                action,
                result,
                accountCode,
                accountStatus,
                facts["hotspot_code"],
                reportId?.let { runCatching { UUID.fromString(it) }.getOrNull() },
            )
            writeSupport(SupportDiagnosticsV1.Trigger.ERROR)
        }
        // A completed data-health check can mark recovery from the listed failure actions and
        // triggers its own snapshot.
        if (shared && action == "gateway.data_health" && result == "complete" &&
            support.recovered(setOf("gateway.data_health_attempt", "gateway.data_health"))
        ) {
            writeSupport(SupportDiagnosticsV1.Trigger.RECOVERED)
        }
        val time = Instant.now()
        captured?.event(time, action, result, facts)
        reportId?.let { journalId -> AndroidJournal.get(context)?.lifecycle(journalId, action, result, facts) }
        val event = JSONObject().put("time", time.toString()).put("action", action).put("result", result)
        for ((key, value) in facts) {
            // Fact keys are checked here, after the support and journal steps above, so an invalid
            // key stops only the file append.
            require(Regex("[a-z_]{1,40}").matches(key))
            event.put(key, value)
        }
        try {
            // A file of 131,073 bytes is rotated before appending; a failed rename counts as a
            // write failure and this event is not appended.
            if (file.length() > 128 * 1024) {
                previous.delete()
                if (!file.renameTo(previous)) throw IOException("Journal rotation failed")
            }
            FileOutputStream(file, true).use { output ->
                output.write("$event\n".toByteArray(Charsets.UTF_8))
                // Syncing the descriptor pushes the line to storage before the lock is released.
                output.fd.sync()
            }
        } catch (_: IOException) {
            writeFailures += 1
        } catch (_: SecurityException) {
            writeFailures += 1
        }
    }

    @Synchronized
    fun report(): String {
        val events = JSONArray()
        var corruptEvents = 0L
        // Reading the previous file first keeps events in the order they were appended.
        for (source in listOf(previous, file)) {
            try {
                if (!source.exists()) continue
                source.useLines(Charsets.UTF_8) { lines ->
                    lines.forEach { line ->
                        runCatching { events.put(JSONObject(line)) }
                            .onFailure { corruptEvents += 1 }
                    }
                }
            } catch (_: IOException) {
                corruptEvents += 1
            } catch (_: SecurityException) {
                corruptEvents += 1
            }
        }
        return JSONObject()
            .put("version", BuildConfig.VERSION_NAME)
            .put("build", BuildConfig.VERSION_CODE)
            .put("milestone", "gateway_prototype")
            .put("consoleGatewayAvailable", GatewayShare.state.value.ready)
            .put("gatewayCleanupRequired", GatewayShare.state.value.cleanupRequired)
            .put("diagnosticsWriteFailures", writeFailures)
            .put("diagnosticsReadFailures", corruptEvents)
            .put(
                "supportSummary",
                runCatching { support.snapshot(SupportDiagnosticsV1.Trigger.STATE_CHANGED) }.getOrNull()
                    ?: JSONObject.NULL,
            )
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("model", Build.MODEL)
            .put("events", events)
            .toString(2)
    }

    companion object {
        /**
         * Only results in this set are recorded as support failures by event().
         */
        private val reportedFailures = setOf(
            "failed",
            "socket_timeout",
            "io_failure",
            "permission_failure",
            "invalid_state",
            "lost",
            "unconfirmed",
            "connect_failure",
            "tls_failure",
            "timeout",
            "invalid_input",
            "unexpected_failure",
            "system_failure",
            "adb_debugging_off",
            "adb_port_unavailable",
            "adb_pairing_required",
        )

        @Volatile
        private var shared: Diagnostics? = null

        /**
         * Double-checked locking on the volatile field creates one instance; the application
         * context keeps the singleton from holding a shorter-lived context.
         */
        fun forApp(context: Context): Diagnostics =
            shared ?: synchronized(this) {
                shared ?: Diagnostics(context.applicationContext).also { shared = it }
            }
    }
}
