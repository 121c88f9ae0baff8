/*
 * Runs one gateway test session. It arms an attachment token, launches the gateway through an ADB
 * bootstrap, and gets a shell binder. Binder transactions then yield a testtun interface
 * descriptor. A native relay process is started; it connects back on a local socket and is given
 * that descriptor. A relay data probe follows, then either an idle re-probe or a hotspot start.
 * Every resource is stored through own() under the ownership lock, so a concurrent abort() or
 * close() either finds it in a field or causes own() to dispose it. close() tears everything down
 * and asks the shell to clean up; if that cannot be confirmed, the session is parked in residual
 * so the next run() or settleResidual() retries close().
 */
package com.lansaza.android

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.Network
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import be.mygod.vpnhotspot.root.daemon.DaemonProto.ClientEnvelope
import be.mygod.vpnhotspot.root.daemon.DaemonProto.DaemonEnvelope
import be.mygod.vpnhotspot.root.daemon.DaemonProto.ShizukuSessionConfig
import be.mygod.vpnhotspot.root.daemon.DaemonProto.StartShizukuSessionCommand
import com.google.protobuf.ByteString
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * cancelled is polled together with aborted and closed to decide whether a failure is reported as
 * cancellation rather than wrapped. Every event carries reportId. directNetwork and serviceNetwork
 * must be distinct and have nonzero handles, which startRelay checks. serviceDns and tunnelSource
 * are handed to the relay only as environment values.
 */
internal class GatewayTestSession(
    private val context: Context,
    private val diagnostics: Diagnostics,
    private val directNetwork: Network,
    private val serviceNetwork: Network,
    private val serviceDns: List<Inet4Address>,
    private val tunnelSource: Inet4Address,
    private val cancelled: () -> Boolean,
    private val reportId: String? = null,
) : AutoCloseable {
    /**
     * Serves both as the attachment token and as the socket name given to launchGateway; abort and
     * close disarm it, and takeReceipt looks receipts up by it.
     */
    private var token: String? = null
    /**
     * Set only through own() once the pending shell resolves; close() clears it only after remote
     * cleanup is confirmed by a reply or a receipt.
     */
    private var shell: IBinder? = null
    /**
     * Tun descriptor from transaction 1; startRelay closes it and nulls it once the relay has its
     * copy.
     */
    private var descriptor: ParcelFileDescriptor? = null
    /**
     * Control socket to the relay; takeRelay() hands it out at most once, so abort and close never
     * both stop it.
     */
    private var relay: LocalSocket? = null
    private var child: Process? = null
    private var relayReader: Thread? = null
    /**
     * The same random bytes go to the relay as hex in LANSAZA_DNS_PROBE_TAG and to the shell with
     * every probe transaction, so both ends carry one tag per session.
     */
    private val probeTag = ByteArray(DnsProbeWire.RELAY_TAG_BYTES).also { SecureRandom().nextBytes(it) }
    /**
     * Servers still waiting in accept(); abort() and close() close them to unblock the accepting
     * thread, and remove() returning true ensures each is closed by one caller only.
     */
    private val listeners = CopyOnWriteArrayList<LocalServerSocket>()
    /**
     * Guards the aborted/closed checks in own(), abort() and close() together with the field
     * publication, so no resource is stored after teardown has started.
     */
    private val ownership = Any()
    @Volatile private var aborted = false
    @Volatile private var relayFailed = false
    @Volatile private var closed = false
    /**
     * Set just before the hotspot transaction, so close() records an after_cleanup hotspot state
     * even when the start failed.
     */
    private var hotspotAttempted = false
    /**
     * Set by release() whenever a local teardown step throws; close() then logs "unconfirmed" and
     * throws GatewayCleanupFailure after finishing the remaining steps.
     */
    private var localCleanupUnconfirmed = false
    private var adb: AdbBootstrap? = null
    private var relayOutput: Thread? = null

    /**
     * Written by the relay-output thread with the latest RoutingTraffic parsed from a relay line;
     * readers see the most recent value because it is volatile.
     */
    @Volatile
    var traffic: RoutingTraffic? = null
        private set

    private fun event(action: String, result: String, facts: Map<String, Long> = emptyMap()) {
        diagnostics.event(action, result, facts, reportId = reportId)
    }

    /**
     * A null state logs "unavailable" with no facts; a state of 3, for example, logs "observed"
     * with status=3.
     */
    private fun recordHotspotState(stage: String, state: Int?) = event(
        stage,
        if (state == null) "unavailable" else "observed",
        state?.let { mapOf("status" to it.toLong()) }.orEmpty(),
    )
    /**
     * Makes at most two probe attempts. After a failed attempt, maintain() runs, and it throws if
     * the relay process, the reader thread or the upstream is lost. For example, stages 5 then 0
     * log two attempt events, then "complete", and journal the recovery. Two nonzero stages run
     * maintain() twice and end in IOException.
     */
    fun verifyData() {
        ensureRunning()
        event("gateway.data_health", "start")
        var retry = false
        repeat(2) { attempt ->
            ensureRunning()
            var stage = -1
            var failure = 0
            var udpSends = 0
            probeRpc {
                stage = it.readInt()
                failure = it.readInt()
                udpSends = it.readInt()
            }
            ensureRunning()
            event(
                "gateway.data_health_attempt",
                if (stage == 0) "complete" else "failed",
                mapOf(
                    "stage" to stage.toLong(),
                    "attempt" to attempt + 1L,
                    "failure" to failure.toLong(),
                    "udp_sends" to udpSends.toLong(),
                ),
            )
            // Stage 0 is the only success value; any other stage counts as a failed attempt.
            if (stage == 0) {
                event("gateway.data_health", "complete")
                // Journaled only when success came on the retry, since retry is set after the
                // first failed attempt.
                if (retry) AndroidJournal.get(context)?.event(reportId, "system", "gateway.data_health_recovered", "ok")
                return
            }
            maintain()
            retry = true
        }
        throw IOException("Tunnel data checks failed")
    }

    /**
     * Turns any stop request into CancellationException, which every stage handler in run()
     * rethrows without wrapping.
     */
    private fun ensureRunning() {
        if (cancelled() || aborted || closed) throw CancellationException()
    }

    /**
     * Reads the child and reader state once, so the event and the decision agree. A child that is
     * null, as before startRelay, counts as not alive and fails the check.
     */
    fun maintain() {
        ensureRunning()
        val childAlive = child?.isAlive == true
        val readerFailed = relayFailed
        ensureRunning()
        if (!childAlive || readerFailed) {
            event(
                "gateway.liveness",
                "lost",
                mapOf(
                    "child_alive" to if (childAlive) 1L else 0L,
                    "reader_failed" to if (readerFailed) 1L else 0L,
                ),
            )
            throw IllegalStateException("Sharing relay liveness lost")
        }
        // Transaction 7 replies with one int, and only the value 1 counts as an upstream being
        // present.
        rpc(7, read = {
            val upstream = it.readInt() == 1
            ensureRunning()
            if (!upstream) {
                event("gateway.upstream", "lost")
                throw IllegalStateException("Hotspot lost its TestNetwork upstream")
            }
        })
    }

    /**
     * 32 random bytes as 64 lowercase hex digits, so names are 72 chars, for example "lansaza-"
     * followed by 64 hex digits.
     */
    private fun socketName(): String = "lansaza-" + ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * Publishes value into its field while holding the ownership lock. If abort or close has
     * already run, it disposes the value, ignoring errors, and throws CancellationException
     * instead, so a late resource is never left in a field that teardown has already passed.
     */
    private fun <T> own(value: T, dispose: (T) -> Unit, publish: (T) -> Unit): T = value.also {
        synchronized(ownership) {
            if (aborted || closed) {
                runCatching { dispose(it) }
                throw CancellationException()
            }
            publish(it)
        }
    }

    /**
     * Runs the blocking accept on a one-thread executor so that launch() can start the peer and
     * the wait stays bounded at 12 s. The guard and transferred flags settle a race. A socket
     * accepted after the caller gave up is closed by the worker. A socket accepted but not taken
     * is closed by the caller. The server is closed and unlisted on every path.
     */
    private fun accept(server: LocalServerSocket, launch: () -> Unit): LocalSocket {
        val executor = Executors.newSingleThreadExecutor()
        val guard = Any()
        var accepted: LocalSocket? = null
        var transferred = false
        val future = executor.submit(Callable {
            server.accept().also { socket ->
                synchronized(guard) {
                    if (transferred) {
                        socket.close()
                        throw IOException("Accept abandoned")
                    }
                    accepted = socket
                }
            }
        })
        var taken = false
        val socket = try {
            // Throws IllegalStateException before launching anything if abort() already ran.
            check(!aborted)
            launch()
            future.get(12, TimeUnit.SECONDS).also {
                // The 45 s read timeout bounds each handshake read in expect(); startRelay later
                // resets it to 0 for the long-lived reader.
                it.soTimeout = 45000
                synchronized(guard) { taken = true }
            }
        } catch (failure: Throwable) {
            synchronized(guard) {
                transferred = true
                if (!taken) accepted?.runCatching { close() }
            }
            server.runCatching { close() }
            listeners.remove(server)
            executor.shutdownNow()
            throw failure
        }
        synchronized(guard) { transferred = true }
        server.runCatching { close() }
        listeners.remove(server)
        executor.shutdownNow()
        return socket
    }

    /**
     * Steps run in a fixed order: settle the residual, arm, launch the gateway, shell, network,
     * relay, data probe, then either a 30 s idle period with a second probe or a hotspot start.
     * Each stage needs a field set by the one before it, such as shell for rpc() or descriptor for
     * startRelay.
     */
    fun run(port: Int, wifi: WifiSettings? = null) {
        check(!closed && !aborted)
        // A residual session from an earlier unconfirmed cleanup is closed first; if that close
        // throws again, run() fails before anything new is armed.
        residual?.takeIf { it !== this }?.close()
        val name = socketName()
        token = name
        event("gateway.shell.prepare", "start")
        // Stage failures follow one scheme throughout run(). Cancellation and interruption pass
        // through unchanged. HotspotStartException is logged with its code and rethrown as is.
        // Anything else is logged by type, with the unclassified hotspot code for
        // HotspotOperationFailure, and wrapped in SharingStartupFailure.
        val pendingShell = try {
            GatewayAttachment.arm(name).also { event("gateway.shell.prepare", "complete") }
        } catch (failure: Exception) {
            if (cancelled() || aborted || closed || failure is CancellationException || failure is InterruptedException) throw failure
            if (failure is HotspotStartException) {
                event(
                    "gateway.shell.prepare",
                    "failed",
                    buildMap<String, Long> {
                        put("hotspot_code", failure.failure.code.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    },
                )
                throw failure
            }
            event(
                "gateway.shell.prepare",
                when (failure) {
                    is TimeoutException, is SocketTimeoutException -> "socket_timeout"
                    is IOException -> "io_failure"
                    is SecurityException -> "permission_failure"
                    is IllegalStateException -> "invalid_state"
                    else -> "failed"
                },
                if (failure is HotspotOperationFailure) {
                    buildMap<String, Long> {
                        put("hotspot_code", UNCLASSIFIED_HOTSPOT_FAILURE.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    }
                } else {
                    emptyMap()
                },
            )
            throw SharingStartupFailure(failure)
        }
        // Stored in adb so that abort() can cancel it before a shell exists and close() can close
        // it.
        val bootstrap = own(AdbBootstrap(context, onStage = { stage, result -> event(stage, result) }), AdbBootstrap::close) { adb = it }
        try {
            bootstrap.launchGateway(port, name)
        } catch (failure: Exception) {
            // WirelessDebuggingFailure and cancellation propagate unwrapped; any other launch
            // failure is wrapped unless the caller has cancelled.
            if (!cancelled() && failure !is WirelessDebuggingFailure && failure !is CancellationException) throw SharingStartupFailure(failure)
            throw failure
        }
        event("gateway.shell", "start")
        try {
            // If the session was stopped before the shell arrived, own() disposes the binder by
            // sending it transaction 2 directly, the same transaction close() uses for shell
            // cleanup.
            own(pendingShell.get(12, TimeUnit.SECONDS), { rpc(2, it) }, { shell = it })
            event("gateway.shell", "complete")
        } catch (failure: Exception) {
            if (cancelled() || aborted || closed || failure is CancellationException || failure is InterruptedException) throw failure
            if (failure is HotspotStartException) {
                event(
                    "gateway.shell",
                    "failed",
                    buildMap<String, Long> {
                        put("hotspot_code", failure.failure.code.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    },
                )
                throw failure
            }
            event(
                "gateway.shell",
                when (failure) {
                    is TimeoutException, is SocketTimeoutException -> "socket_timeout"
                    is IOException -> "io_failure"
                    is SecurityException -> "permission_failure"
                    is IllegalStateException -> "invalid_state"
                    else -> "failed"
                },
                if (failure is HotspotOperationFailure) {
                    buildMap<String, Long> {
                        put("hotspot_code", UNCLASSIFIED_HOTSPOT_FAILURE.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    }
                } else {
                    emptyMap()
                },
            )
            throw SharingStartupFailure(failure)
        }
        event("gateway.network", "start")
        var iface = ""
        try {
            // The reply must hold an interface name matching testtun plus digits and a nonzero
            // long, followed by a descriptor. For example, "testtun0" passes, but "tun0" throws
            // IllegalStateException and is logged as invalid_state.
            rpc(1, read = {
                iface = checkNotNull(it.readString())
                check(Regex("testtun[0-9]+").matches(iface))
                check(it.readLong() != 0L)
                own(ParcelFileDescriptor.CREATOR.createFromParcel(it), ParcelFileDescriptor::close) { created -> descriptor = created }
            })
            // Transaction 5 returns one int, logged as-is under sta_ap.
            rpc(5) {
                event(
                    "gateway.wifi_capabilities",
                    "complete",
                    mapOf("sta_ap" to it.readInt().toLong()),
                )
            }
            event("gateway.network", "complete")
        } catch (failure: Exception) {
            if (cancelled() || aborted || closed || failure is CancellationException || failure is InterruptedException) throw failure
            if (failure is HotspotStartException) {
                event(
                    "gateway.network",
                    "failed",
                    buildMap<String, Long> {
                        put("hotspot_code", failure.failure.code.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    },
                )
                throw failure
            }
            event(
                "gateway.network",
                when (failure) {
                    is TimeoutException, is SocketTimeoutException -> "socket_timeout"
                    is IOException -> "io_failure"
                    is SecurityException -> "permission_failure"
                    is IllegalStateException -> "invalid_state"
                    else -> "failed"
                },
                if (failure is HotspotOperationFailure) {
                    buildMap<String, Long> {
                        put("hotspot_code", UNCLASSIFIED_HOTSPOT_FAILURE.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    }
                } else {
                    emptyMap()
                },
            )
            throw SharingStartupFailure(failure)
        }
        event("gateway.relay", "start")
        try {
            startRelay(iface)
            event("gateway.relay", "complete")
        } catch (failure: Exception) {
            if (cancelled() || aborted || closed || failure is CancellationException || failure is InterruptedException) throw failure
            if (failure is HotspotStartException) {
                event(
                    "gateway.relay",
                    "failed",
                    buildMap<String, Long> {
                        put("hotspot_code", failure.failure.code.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    },
                )
                throw failure
            }
            event(
                "gateway.relay",
                when (failure) {
                    is TimeoutException, is SocketTimeoutException -> "socket_timeout"
                    is IOException -> "io_failure"
                    is SecurityException -> "permission_failure"
                    is IllegalStateException -> "invalid_state"
                    else -> "failed"
                },
                if (failure is HotspotOperationFailure) {
                    buildMap<String, Long> {
                        put("hotspot_code", UNCLASSIFIED_HOTSPOT_FAILURE.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    }
                } else {
                    emptyMap()
                },
            )
            throw SharingStartupFailure(failure)
        }
        // Sits outside the stage handlers, so a failed probe propagates unwrapped.
        verifyInitialProbe("gateway.data_probe")
        if (wifi == null) {
            // Without Wi-Fi settings, the session holds for 15 × 2 s = 30 s and checks the flags
            // every 2 s. An abort therefore ends the wait within about 2 s with
            // IllegalStateException.
            repeat(15) {
                check(!aborted && !closed)
                Thread.sleep(2_000)
            }
            check(!aborted && !closed)
            verifyInitialProbe("gateway.idle_probe")
        }
        wifi ?: return
        check(!aborted && !closed)
        hotspotAttempted = true
        event("gateway.hotspot", "start")
        try {
            var hotspotStateAvailable = false
            try {
                // Transaction 6 sends name and password. It reads back a stage and then two
                // hotspot states. The unclassified stage becomes HotspotOperationFailure. Any
                // other nonzero stage must map through HotspotStartFailure.fromCode; an unknown
                // code fails checkNotNull and is reported as invalid_state.
                rpc(
                    6,
                    write = {
                        it.writeString(wifi.name)
                        it.writeString(wifi.password)
                    },
                    read = { reply ->
                        val stage = reply.readInt()
                        val before = reply.readHotspotState()
                        val atFailure = reply.readHotspotState()
                        hotspotStateAvailable = true
                        recordHotspotState("gateway.hotspot.before_start", before)
                        if (stage != 0) recordHotspotState("gateway.hotspot.at_failure", atFailure)
                        if (stage == UNCLASSIFIED_HOTSPOT_FAILURE) throw HotspotOperationFailure(atFailure, "Gateway operation failed")
                        if (stage != 0) throw HotspotStartException(checkNotNull(HotspotStartFailure.fromCode(stage.toLong())), apState = atFailure)
                    },
                )
            } finally {
                // Reached when the transaction failed before a reply could be read; logging both
                // states as unavailable keeps the event pair present on every attempt.
                if (!hotspotStateAvailable) {
                    recordHotspotState("gateway.hotspot.before_start", null)
                    recordHotspotState("gateway.hotspot.at_failure", null)
                }
            }
            event("gateway.hotspot", "complete")
        } catch (failure: Exception) {
            if (cancelled() || aborted || closed || failure is CancellationException || failure is InterruptedException) throw failure
            if (failure is HotspotStartException) {
                event(
                    "gateway.hotspot",
                    "failed",
                    buildMap<String, Long> {
                        put("hotspot_code", failure.failure.code.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    },
                )
                throw failure
            }
            event(
                "gateway.hotspot",
                when (failure) {
                    is TimeoutException, is SocketTimeoutException -> "socket_timeout"
                    is IOException -> "io_failure"
                    is SecurityException -> "permission_failure"
                    is IllegalStateException -> "invalid_state"
                    else -> "failed"
                },
                if (failure is HotspotOperationFailure) {
                    buildMap<String, Long> {
                        put("hotspot_code", UNCLASSIFIED_HOTSPOT_FAILURE.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    }
                } else {
                    emptyMap()
                },
            )
            throw SharingStartupFailure(failure)
        }
    }

    /**
     * Wraps block in the same start/complete events and failure scheme used by the stages in
     * run().
     */
    private fun <T> startup(stage: String, block: () -> T): T {
        event(stage, "start")
        return try {
            block().also { event(stage, "complete") }
        } catch (failure: Exception) {
            if (cancelled() || aborted || closed || failure is CancellationException || failure is InterruptedException) throw failure
            if (failure is HotspotStartException) {
                event(
                    stage,
                    "failed",
                    buildMap<String, Long> {
                        put("hotspot_code", failure.failure.code.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    },
                )
                throw failure
            }
            event(
                stage,
                when (failure) {
                    is TimeoutException, is SocketTimeoutException -> "socket_timeout"
                    is IOException -> "io_failure"
                    is SecurityException -> "permission_failure"
                    is IllegalStateException -> "invalid_state"
                    else -> "failed"
                },
                if (failure is HotspotOperationFailure) {
                    buildMap<String, Long> {
                        put("hotspot_code", UNCLASSIFIED_HOTSPOT_FAILURE.toLong())
                        failure.apState?.let { put("status", it.toLong()) }
                    }
                } else {
                    emptyMap()
                },
            )
            throw SharingStartupFailure(failure)
        }
    }

    /**
     * A single probe attempt. Unlike verifyData, it also logs transport failures, as "cancelled"
     * when the session is stopping and otherwise with the journal reason and code. A nonzero stage
     * ends in IllegalStateException.
     */
    private fun verifyInitialProbe(stage: String) {
        event(stage, "start")
        var probeStage = -1
        var failure = 0
        var udpSends = 0
        try {
            probeRpc {
                probeStage = it.readInt()
                failure = it.readInt()
                udpSends = it.readInt()
            }
        } catch (probeFailure: Exception) {
            event(
                stage,
                if (cancelled() || aborted || closed || probeFailure is InterruptedException) "cancelled" else AndroidJournal.exceptionReason(probeFailure),
                mapOf("code" to AndroidJournal.exceptionCode(probeFailure).toLong()),
            )
            throw probeFailure
        }
        event(
            stage,
            if (probeStage == 0) "complete" else "failed",
            mapOf("stage" to probeStage.toLong(), "failure" to failure.toLong(), "udp_sends" to udpSends.toLong()),
        )
        check(probeStage == 0) { "Relay data probe failed" }
    }

    private fun startRelay(iface: String) {
        val relaySocketName = socketName()
        // Registered in listeners so that abort() can close it and break a pending accept.
        val server = own(LocalServerSocket(relaySocketName), LocalServerSocket::close) { listeners.add(it) }
        // The relay binary is started with the fresh socket name and must connect back to that
        // name.
        val process = ProcessBuilder(File(context.applicationInfo.nativeLibraryDir, "libgokatku_relay.so").absolutePath, "--app-uid", relaySocketName)
        // Requires two distinct networks with nonzero handles, checked before anything is written
        // into the environment.
        check(directNetwork.networkHandle != 0L && serviceNetwork.networkHandle != 0L && directNetwork != serviceNetwork)
        // Handles go out as unsigned decimal, so a handle with the top bit set is not printed
        // negative; for example, -1L becomes 18446744073709551615.
        process.environment()["LANSAZA_DIRECT_NETWORK"] = directNetwork.networkHandle.toULong().toString()
        process.environment()["LANSAZA_SERVICE_NETWORK"] = serviceNetwork.networkHandle.toULong().toString()
        process.environment()["LANSAZA_SERVICE_DNS"] = serviceDns.joinToString(",") { checkNotNull(it.hostAddress) }
        process.environment()["LANSAZA_SERVICE_DNS_SOURCE"] = checkNotNull(tunnelSource.hostAddress)
        // Lowercase hex with two digits per byte, so an n-byte tag becomes 2n characters.
        process.environment()["LANSAZA_DNS_PROBE_TAG"] = probeTag.joinToString("") { "%02x".format(it) }
        // Merging stderr into stdout means the relay-output thread sees every relay line; the
        // child is destroyed if the session was already stopping.
        val launched = own(process.redirectErrorStream(true).start(), Process::destroy) { child = it }
        // Reads relay output byte by byte and treats each newline-terminated line as a record. The
        // line goes to supportNative and is parsed for traffic and summaries. Routing summaries
        // are merged and emitted at most once per 30 s; starting at -30000 lets the first one out
        // at once. Whatever is still pending is flushed at end of stream.
        relayOutput = Thread({
            runCatching {
                launched.inputStream.use { stream ->
                    val line = StringBuilder()
                    var overflowed = false
                    var pendingSummary: Map<String, Long>? = null
                    var lastRoutingEmit = -30_000L
                    while (true) {
                        val next = stream.read()
                        if (next < 0) break
                        if (next == '\n'.code) {
                            if (!overflowed) runCatching { diagnostics.supportNative(line.toString(), reportId) }
                            if (!overflowed) RoutingTraffic.parse(line.toString())?.let { traffic = it }
                            if (!overflowed) RelaySummary.parse(line.toString())?.let { (summaryStage, facts) ->
                                if (summaryStage == "gateway.relay_routing") {
                                    // Facts with the same key replace earlier ones, so each
                                    // emitted summary holds the latest value per key.
                                    pendingSummary = (pendingSummary.orEmpty() + facts).toMap()
                                    val now = SystemClock.elapsedRealtime()
                                    if (now - lastRoutingEmit >= 30_000L) {
                                        event(summaryStage, "complete", pendingSummary.orEmpty())
                                        pendingSummary = null
                                        lastRoutingEmit = now
                                    }
                                } else {
                                    event(summaryStage, "complete", facts)
                                }
                            }
                            line.setLength(0)
                            overflowed = false
                            continue
                        }
                        // A line that reaches 4096 characters is dropped whole. For a
                        // 5000-character line, the buffer is cleared at 4096, the rest is skipped,
                        // and the next newline resets the flag without reporting anything.
                        if (line.length >= 4096) {
                            line.setLength(0)
                            overflowed = true
                        } else if (!overflowed) line.append(next.toChar())
                    }
                    pendingSummary?.takeIf { it.isNotEmpty() }?.let { event("gateway.relay_routing", "complete", it) }
                }
            }
        }, "relay-output").apply { isDaemon = true; start() }
        // The empty launch works because the relay process was already started above; the accepted
        // socket is closed if the session was stopped meanwhile.
        val socket = own(accept(server) {}, LocalSocket::close) { relay = it }
        // Only a peer running under this app's uid is accepted on the control socket.
        check(socket.peerCredentials.uid == android.os.Process.myUid())
        val localDescriptor = checkNotNull(descriptor).fileDescriptor
        // Sets O_NONBLOCK on the tun descriptor before sending it. The flag belongs to the shared
        // open file, so the relay's received copy is non-blocking too.
        Os.fcntlInt(localDescriptor, OsConstants.F_SETFL, Os.fcntlInt(localDescriptor, OsConstants.F_GETFL, 0) or OsConstants.O_NONBLOCK)
        // Call 1 starts the session on the testtun interface with MTU 1500, one virtual address
        // and one gateway address.
        val message = ClientEnvelope.newBuilder().setCallId(1).setStartShizukuSession(
            StartShizukuSessionCommand.newBuilder()
                .setInterfaceName(iface)
                .setMtu(1500)
                .addVirtualAddresses(ByteString.copyFrom(InetAddress.getByName("192.0.2.2").address))
                .addGatewayAddresses(ByteString.copyFrom(InetAddress.getByName("192.0.2.1").address)),
        ).build()
        // The descriptor travels as ancillary data with the next write and is cleared in finally,
        // so later sends carry no descriptor.
        socket.setFileDescriptorsForSend(arrayOf<FileDescriptor>(localDescriptor))
        try { send(message) } finally { socket.setFileDescriptorsForSend(null) }
        // The local copy is closed once sent, and the relay keeps its own. Nulling the field stops
        // close() from closing it again.
        descriptor?.close()
        descriptor = null
        // Call 1 must be acknowledged by an event; call 2, which admits traffic, must be
        // acknowledged by a reply.
        expect(1, true)
        send(ClientEnvelope.newBuilder().setCallId(2).setApplyShizukuConfig(ShizukuSessionConfig.newBuilder().setAdmit(true)).build())
        expect(2, false)
        // Zero disables the read timeout, since the control reader may wait indefinitely between
        // frames.
        socket.soTimeout = 0
        // Reads length-prefixed frames until the session stops. An error or complete frame, a bad
        // size or a read failure ends the loop. Outside shutdown, that marks relayFailed, which
        // maintain() turns into a liveness failure. Non-fatal reports are logged only for the
        // first 16, but counting continues.
        relayReader = Thread({
            try {
                val input = DataInputStream(socket.inputStream)
                var reported = 0
                while (!aborted && !closed) {
                    val size = input.readInt()
                    // The big-endian length prefix must lie between 1 and 1,048,576 bytes;
                    // anything else is treated as a broken stream.
                    check(size in 1..1_048_576)
                    val bytes = ByteArray(size)
                    input.readFully(bytes)
                    val reply = DaemonEnvelope.parseFrom(bytes)
                    check(!reply.hasError() && !reply.hasComplete())
                    if (reply.hasNonFatal()) {
                        if (reported < 16) {
                            val report = reply.nonFatal.report
                            val source =
                                when (report.context) {
                                    "shizuku.reply_receive" -> 1L
                                    "shizuku.udp_open" -> 2L
                                    "shizuku.udp_send" -> 3L
                                    "shizuku.udp_fragmentation" -> 4L
                                    "shizuku.udp_path_mtu" -> 5L
                                    else -> 0L
                                }
                            event(
                                "gateway.relay_nonfatal",
                                "observed",
                                mapOf("source" to source, "errno" to if (report.hasErrno()) report.errno.toLong() else 0L),
                            )
                        }
                        reported += 1
                    }
                }
            } catch (_: Exception) {
                if (!cancelled() && !aborted && !closed) {
                    relayFailed = true
                    event("gateway.relay_lifecycle", "failed")
                }
            }
        }, "relay-control").apply { isDaemon = true; start() }
    }

    /**
     * Transaction 3 carries the probe tag; the caller's read parses stage, failure and UDP send
     * count.
     */
    private fun probeRpc(read: (Parcel) -> Unit) = rpc(3, write = { it.writeByteArray(probeTag) }, read = read)

    /**
     * Writes the interface token, then the request, and calls transact synchronously. A false
     * return throws IllegalStateException, and readException rethrows any exception the remote
     * side wrote. Both parcels are recycled whether or not the call succeeds.
     */
    private fun rpc(
        code: Int,
        remote: IBinder = checkNotNull(shell),
        write: (Parcel) -> Unit = {},
        read: (Parcel) -> Unit = {},
    ) {
        val input = Parcel.obtain()
        val output = Parcel.obtain()
        try {
            input.writeInterfaceToken("com.lansaza.gateway.v1")
            write(input)
            check(remote.transact(code, input, output, 0))
            output.readException()
            read(output)
        } finally {
            output.recycle()
            input.recycle()
        }
    }

    /**
     * Frames a message as a 4-byte big-endian length and then the protobuf bytes in one write; a
     * 20-byte message goes out as 24 bytes.
     */
    private fun send(message: ClientEnvelope) {
        val bytes = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(message.serializedSize); write(message.toByteArray()) }
        }.toByteArray()
        checkNotNull(relay).outputStream.apply { write(bytes); flush() }
    }

    /**
     * Reads up to 12 frames and skips ones that do not match. The first ack for id that has the
     * right kind, event or reply, returns. An error or complete frame fails immediately. After 12
     * frames without a match, it throws IllegalStateException.
     */
    private fun expect(id: Long, event: Boolean) {
        val input = DataInputStream(checkNotNull(relay).inputStream)
        repeat(12) {
            val size = input.readInt()
            check(size in 1..1_048_576)
            val bytes = ByteArray(size)
            input.readFully(bytes)
            val message = DaemonEnvelope.parseFrom(bytes)
            check(!message.hasError() && !message.hasComplete()) { "Relay rejected session" }
            if (event && message.hasEvent() && message.event.callId == id && message.event.hasAck() ||
                !event && message.hasReply() && message.reply.callId == id && message.reply.hasAck()
            ) return
        }
        error("Relay acknowledgement missing")
    }

    private fun takeRelay(): LocalSocket? = synchronized(ownership) { relay.also { relay = null } }

    /**
     * Shutting down both directions first wakes a relay-control thread blocked in readInt;
     * shutdown errors are ignored, but a close failure propagates.
     */
    private fun stopRelay(socket: LocalSocket?) {
        if (socket == null) return
        socket.runCatching { shutdownInput() }
        socket.runCatching { shutdownOutput() }
        socket.close()
    }

    /**
     * Can run from another thread while run() is blocked. It sets aborted under the lock so own()
     * disposes anything that arrives later, unblocks accept, sends one-way transaction 4, stops
     * the relay and disarms the token. It does not set closed, so close() is still needed.
     */
    fun abort() {
        synchronized(ownership) { aborted = true }
        listeners.toList().forEach { listener ->
            if (listeners.remove(listener)) listener.runCatching { close() }
        }
        // One-way abort request to the shell; failures are ignored.
        shell?.also {
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.lansaza.gateway.v1")
                it.transact(4, data, null, IBinder.FLAG_ONEWAY)
            } catch (_: Exception) {
            } finally {
                data.recycle()
            }
        }
        runCatching { stopRelay(takeRelay()) }
        token?.let(GatewayAttachment::disarm)
        // Cancels the bootstrap only while no shell exists yet; once the shell is held, its
        // teardown is left to close().
        if (shell == null) runCatching { adb?.cancel() }
    }

    /**
     * Local steps go through release, so one failure does not skip the rest, and it is
     * rethrown at the end. A shell failure with no receipt throws before disarm and adb close and
     * leaves closed false, so a later close() redoes the whole sequence.
     */
    @Synchronized
    override fun close() {
        // Only the first completed close proceeds past here. Setting aborted also makes own()
        // reject late resources and stops the reader loop.
        synchronized(ownership) {
            if (closed) return
            aborted = true
        }
        event("gateway.cleanup", "start")
        listeners.toList().forEach { listener -> if (listeners.remove(listener)) release { listener.close() } }
        release { descriptor?.close() }
        descriptor = null
        release { stopRelay(takeRelay()) }
        // Waits up to 2 s for the reader. A thread that is still alive marks local cleanup
        // unconfirmed instead of stopping the sequence.
        release {
            relayReader?.join(2_000)
            check(relayReader == null || relayReader?.isAlive != true)
        }
        relayReader = null
        child?.let { owned ->
            release {
                // Escalates step by step: 3 s for a normal exit, then destroy with 2 s, then
                // destroyForcibly with 2 s, up to 7 s in all.
                if (!owned.waitFor(3, TimeUnit.SECONDS)) {
                    owned.destroy()
                    if (!owned.waitFor(2, TimeUnit.SECONDS)) {
                        owned.destroyForcibly()
                        check(owned.waitFor(2, TimeUnit.SECONDS))
                    }
                }
            }
            // A second forced kill covers the case where the block above threw while the child was
            // still running.
            if (owned.isAlive) release {
                owned.destroyForcibly()
                check(owned.waitFor(2, TimeUnit.SECONDS))
            }
        }
        release {
            relayOutput?.join(2_000)
            // Closing the child's output unblocks a relay-output read that is still waiting after
            // the first 2 s join.
            if (relayOutput?.isAlive == true) child?.inputStream?.close()
            relayOutput?.join(2_000)
            check(relayOutput == null || relayOutput?.isAlive != true)
        }
        relayOutput = null
        child = null
        // When the binder is dead, only the receipt from the attachment can confirm cleanup.
        // Otherwise transaction 2 asks the shell to clean up, and the state it returns wins over a
        // receipt. If both fail, the session is parked as residual and the retryable failure
        // leaves closed false.
        val hotspotFinal = shell?.let { owned ->
            var result: Int? = null
            try {
                val dead = !owned.isBinderAlive
                val receipt = if (dead) takeReceipt() else null
                result = if (receipt != null) observedHotspotState(receipt) else {
                    rpc(2) { result = it.readHotspotState() }
                    val remoteReceipt = takeReceipt()
                    result ?: remoteReceipt?.let(::observedHotspotState)
                }
                shell = null
            } catch (failure: Exception) {
                val receipt = takeReceipt()
                if (receipt == null) {
                    residual = this
                    event("gateway.cleanup", "unconfirmed")
                    if (hotspotAttempted) recordHotspotState("gateway.hotspot.after_cleanup", null)
                    throw GatewayCleanupFailure(failure, retryable = true)
                }
                result = observedHotspotState(receipt)
                shell = null
            }
            result
        }
        // Disarmed only after remote cleanup is confirmed, so a retried close can still find the
        // receipt under the same token.
        token?.let(GatewayAttachment::disarm)
        token = null
        release { adb?.close() }
        adb = null
        closed = true
        // Cleared only when this session is the one parked, so another session's pending cleanup
        // is kept.
        if (residual === this) residual = null
        event("gateway.cleanup", if (localCleanupUnconfirmed) "unconfirmed" else "complete")
        if (hotspotAttempted) recordHotspotState("gateway.hotspot.after_cleanup", hotspotFinal)
        // Thrown only after every step has run and been logged, so the session is closed even
        // though some local step failed.
        if (localCleanupUnconfirmed) throw GatewayCleanupFailure()
    }

    /**
     * Swallows the failure so the next teardown step still runs, and only records that local
     * cleanup is unconfirmed.
     */
    private fun release(function: () -> Unit) {
        try { function() } catch (_: Exception) { localCleanupUnconfirmed = true }
    }

    /**
     * Returns null when no token was ever set or it has already been cleared.
     */
    private fun takeReceipt(): Int? = token?.let(GatewayAttachment::consumeCleanupReceipt)

    companion object {
        // Holds at most one session whose remote cleanup could not be confirmed; a later
        // unconfirmed close replaces it.
        @Volatile private var residual: GatewayTestSession? = null

        // With nothing parked this throws GatewayCleanupFailure; otherwise it retries close(),
        // which clears residual once cleanup is confirmed.
        fun settleResidual() {
            (residual ?: throw GatewayCleanupFailure()).close()
        }
    }
}
