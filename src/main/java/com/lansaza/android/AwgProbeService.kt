/*
 * Runs one connection check or share session at a time inside a foreground VPN service. start
 * registers a generation with AwgServiceLifecycle under lifecycleLock, goes foreground and
 * launches probe on the IO scope. probe runs named steps that log start and complete events under
 * one report id. Its NonCancellable finally settles the journal, the UI state flows and the
 * teardown. Sockets and connections that can block are registered through track, so cancelProbe
 * can close them before it cancels the session job. Each lifecycle decision comes back as a
 * Teardown, which applyTeardown turns into stopForeground and stopSelf calls.
 */
package com.lansaza.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.GoBackend

/**
 * User-facing status texts, picked by index in start and probe; index 0 matches AwgProbeUi's
 * default message, so reordering the list changes which text each outcome shows.
 */
val AwgProbeMessages = listOf(
    "Проверка еще не запускалась.",
    "Проверяем подключение. Раздача еще не запущена.",
    "Подключение проверено. Проверка завершена.",
    "Не удалось проверить подключение. Сохрани отчет.",
    "Проверка подключения остановлена.",
    "Проверка подключения не завершилась вовремя.",
    "Не удалось подтвердить остановку подключения.",
    "Android не разрешил подключение. Сохрани отчет.",
    "Другое приложение управляет подключением. Отключи его и повтори.",
    "Передача данных проверена. Проверка завершена.",
    "Сначала заверши настройку доступа к раздаче.",
    "Раздача работает. Подключи консоль к сети из приложения.",
    "Раздача остановлена.",
    "Сеанс завершен. Можно подключиться снова.",
    "Не удалось подтвердить остановку раздачи. Сохрани отчет.",
)

/**
 * The VPN service behind the AWG check, the transfer and hotspot checks and sharing. START takes
 * gateway_port (0 for the AWG check alone), hotspot_test, and for a share share = true with the
 * journal attempt in attempt. One session runs at a time: it brings the account's AmneziaWG
 * profile up as this service's tunnel, checks DNS over UDP and TCP and an HTTPS request through it,
 * then hands over to AwgProbeGatewayPhase for the gateway. STOP, the deadline and onDestroy all end
 * it through cancelProbe.
 */
class AwgProbeService : VpnService() {
    // Built on first use rather than when the service object is constructed.
    internal val diagnostics: Diagnostics by lazy { Diagnostics.forApp(this) }
    // Null when AndroidJournal.get failed in onCreate; every use goes through a safe call.
    internal var journal: AndroidJournal? = null
        private set
    // SupervisorJob keeps a failing child (deadline, metrics, flush) from cancelling its siblings;
    // onDestroy cancels the whole scope.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guards every call into lifecycle and the flushJob assignment, because they run from both the
    // main thread and session coroutines.
    internal val lifecycleLock = Any()
    internal val lifecycle = AwgServiceLifecycle()
    // The flush coroutine launched after a session that left support disconnects pending; assigned
    // under lifecycleLock.
    internal var flushJob: Job? = null
    // Cleared at each start; in probe's finally it outranks stopping, so a stop that follows a
    // timeout still reports timeout.
    @Volatile internal var timedOut = false
    // Set only by cancelProbe and cleared only by start, both under tracked's lock, which track
    // also holds when it checks it.
    @Volatile internal var stopping = false
        private set
    /**
     * What blocks outside coroutine cancellation (sockets, the gateway session); cancelProbe
     * closes it all.
     */
    private val tracked = mutableSetOf<AutoCloseable>()
    // The probe job, cancelled by cancelProbe from whichever thread calls it; null before the
    // first start.
    @Volatile private var session: Job? = null
    // IPv4 DNS servers of the current profile, set in probe and read by publishMetrics, which uses
    // only the first.
    @Volatile private var profileDns = emptyList<Inet4Address>()

    override fun onCreate() {
        super.onCreate()
        // Without a journal the checks still run; only the connection journal is skipped.
        journal = runCatching { AndroidJournal.get(this) }.getOrNull()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.lansaza.android.AWG_PROBE_START" -> start(intent, startId)
            "com.lansaza.android.AWG_PROBE_STOP" -> {
                // Computed before the cancel: while a session or flush is active the Teardown has
                // no stopSelfId, so the service stays up until the session's finally reports
                // onSessionFinished.
                val teardown = synchronized(lifecycleLock) { lifecycle.onStopIntent(startId) }
                cancelProbe("stop")
                applyTeardown(teardown)
            }
            else -> applyTeardown(synchronized(lifecycleLock) { lifecycle.onStrayIntent(startId) })
        }
        // The system does not recreate the service after killing it, so an interrupted session is
        // not resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Returns no stopSelfId, since the service is already being destroyed.
        val teardown = synchronized(lifecycleLock) { lifecycle.onDestroy() }
        cancelProbe("destroy")
        // The session's own cleanup runs NonCancellable, so the tunnel still comes down.
        scope.cancel()
        applyTeardown(teardown)
        super.onDestroy()
    }

    private fun start(intent: Intent, startId: Int) {
        val share = intent.getBooleanExtra("share", false)
        val attempt = intent.getStringExtra("attempt")
        // beginSession yields a new generation; null means a session is already active.
        val gen = synchronized(lifecycleLock) {
            if (!lifecycle.isActive) lifecycle.beginSession(startId) else {
                lifecycle.onBusyStart(startId)
                null
            }
        }
        if (gen == null) {
            // A second start while a session runs is dropped, and so is its journal attempt.
            journal?.finish(attempt, "error", "invalid_state")
            return
        }
        // Cleared under tracked's lock so track, which checks it under the same lock, sees the new
        // session as not stopping.
        synchronized(tracked) { stopping = false }
        timedOut = false
        // Channel creation and startForeground share one runCatching, so a failure in either ends
        // the start as system_failure.
        val foreground = runCatching {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("awg_probe", "Подключение", NotificationManager.IMPORTANCE_LOW),
            )
            startForeground(
                1,
                Notification.Builder(this, "awg_probe")
                    .setSmallIcon(R.drawable.ic_brand)
                    .setContentTitle(if (share) "Раздача" else "Проверка подключения")
                    .setOngoing(true)
                    .build(),
            )
        }
        if (foreground.isFailure) {
            journal?.finish(attempt, "error", "system_failure")
            // Message 3 is used both as the status line and as the error.
            AwgProbe.mutable.value = AwgProbeUi(message = AwgProbeMessages[3], error = AwgProbeMessages[3])
            if (share) GatewayShare.mutable.value = GatewayShareUi()
            // startedForeground = false, so the Teardown only stops the service and makes no
            // stopForeground call.
            applyTeardown(synchronized(lifecycleLock) { lifecycle.onStartupFailure(gen, false) })
            return
        }
        AwgProbe.mutable.value = AwgProbeUi(running = true, message = AwgProbeMessages[1])
        if (share) GatewayShare.mutable.value = GatewayShareUi(running = true)
        // 0 means no gateway phase: probe ends after the HTTPS check unless share is set.
        val port = intent.getIntExtra("gateway_port", 0)
        val hotspotTest = intent.getBooleanExtra("hotspot_test", false)
        // ATOMIC: a stop that comes before the session first runs must still reach its finally.
        session = scope.launch(start = CoroutineStart.ATOMIC) { probe(gen, port, hotspotTest, share, attempt) }
    }

    // Shared values are Ref holders so that step, AwgProbeGatewayPhase and the finally block all
    // see the latest action, handle, metrics objects and pass flags.
    private suspend fun probe(gen: Long, gatewayPort: Int, hotspotTest: Boolean, share: Boolean, shareAttempt: String?) {
        val cm = getSystemService(ConnectivityManager::class.java)
        val account = runCatching { AccountRepository.forApp(this).session() }.getOrNull()
        // A share brings the attempt the activity opened for it; the checks open their own.
        val attempt = if (share) shareAttempt else journal?.begin(account?.accountId)
        // Falls back from the diagnostics report id to the attempt id, then to a random UUID, so
        // events always have a report id.
        val reportId = diagnostics.beginReport(account?.accountId, attempt) ?: attempt ?: UUID.randomUUID().toString()
        // The step running when a failure happens; finally records the failure result under it.
        val action = Ref.ObjectRef<String>().apply { element = "awg.preflight" }
        // Stays -1 until awgTurnOn returns, and a negative value makes finally skip awgTurnOff.
        val handle = Ref.IntRef().apply { element = -1 }
        val checksPassed = Ref.BooleanRef()
        val supportStarted = Ref.BooleanRef()
        val metricsMeter = Ref.ObjectRef<SessionMetricsMeter?>()
        val metricsSession = Ref.ObjectRef<GatewayTestSession?>()
        val metricsJob = Ref.ObjectRef<Job?>()
        val closers = mutableListOf<AutoCloseable>()
        var otherVpn = false
        var failure: Exception? = null
        // A sibling job in scope, not a child of the session, so finally must cancel it
        // explicitly.
        val deadline = scope.launch { ProbeDeadline(gatewayPort, this@AwgProbeService)() }

        // complete is recorded only when the block returns; a throw leaves action on this step for
        // finally to record the failure result.
        suspend fun <T> step(name: String, block: suspend () -> T): T {
            action.element = name
            recordProbeEvent(reportId, name, "start")
            return block().also { recordProbeEvent(reportId, name, "complete") }
        }

        try {
            // Needs an active network that is not a VPN; otherVpn selects message 8 if the check
            // fails.
            val underlying = step("awg.preflight") {
                val network = checkNotNull(cm.activeNetwork) { "No network" }
                otherVpn = cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                check(!otherVpn) { "Another VPN is active" }
                network
            }
            // The app's own requests keep using the uplink while its default network is the tunnel.
            closers += diagnostics.bindTunnelUplink(underlying)
            // Registered only when there is an attempt to report to; its unregister joins closers
            // so finally undoes it.
            attempt?.let { UplinkCallback(underlying, this, it) }?.let { callback ->
                cm.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
                closers += AutoCloseable { cm.unregisterNetworkCallback(callback) }
            }
            // No signed-in session becomes AccountFailure 401, whose detail becomes the shown
            // message.
            val config = step("awg.profile") {
                AccountRepository.forApp(this, reportId, journal)
                    .profile(account ?: throw AccountFailure("Вход устарел. Войди заново.", 401))
            }
            if (share) supportStarted.element = diagnostics.supportBegin(attempt, account)
            val settings = config.interfaze
            profileDns = settings.dnsServers.filterIsInstance<Inet4Address>()
            val addresses = settings.addresses.map { InetAddress.getByName(it.substringBefore('/')) to it.substringAfter('/').toInt() }
            // First IPv4 address of the interface, or null when it has only IPv6 ones.
            val tunnelSource = addresses.firstNotNullOfOrNull { it.first as? Inet4Address }
            val tun = step("awg.tun") {
                Builder().apply {
                    setSession("Го катку?")
                    setMtu(settings.mtu ?: 1280)
                    setBlocking(true)
                    setUnderlyingNetworks(arrayOf(underlying))
                    addresses.forEach { (address, prefix) -> addAddress(address, prefix) }
                    settings.dnsServers.forEach { addDnsServer(it) }
                    // Routes come from every peer's allowed IPs and use the same address/prefix
                    // format.
                    config.peers.flatMap { it.allowedIps }.forEach {
                        addRoute(InetAddress.getByName(it.substringBefore('/')), it.substringAfter('/').toInt())
                    }
                }.establish() ?: throw SecurityException("VPN interface refused")
            }
            closers += tun
            // Wall-clock start of the native tunnel, passed to the gateway phase.
            val started = System.currentTimeMillis()
            step("awg.native") {
                // The backend takes the descriptor over, on failure too.
                handle.element = GoBackend.awgTurnOn("awg0", tun.detachFd(), config.toAwgUserspaceString())
                check(handle.element >= 0) { "AWG start failed" }
                // The tunnel's own UDP sockets must not loop back into the tunnel.
                protect(GoBackend.awgGetSocketV4(handle.element))
                protect(GoBackend.awgGetSocketV6(handle.element))
            }
            val vpn = step("awg.network") {
                // The system publishes the VPN network a moment after establish().
                repeat(40) {
                    cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
                        ?.let { return@step it }
                    delay(250)
                }
                throw SocketTimeoutException("VPN network missing")
            }
            // Servers that refuse (TryNextServer) pass the check on to the next one.
            val dns = step("awg.dns_udp") {
                // The first server that validates is kept for the TCP check; other exceptions
                // abort the step, and an empty server list fails at once.
                profileDns.firstOrNull { server ->
                    try {
                        udpDns(vpn, server, listOf(0L, 1_000L, 3_000L), 7_000L, DnsProbeWire::validateProfile)
                        true
                    } catch (_: DnsProbeWire.TryNextServer) {
                        false
                    }
                } ?: throw IOException("Profile DNS failed")
            }
            step("awg.dns_tcp") {
                // Created by the tunnel network's socket factory so it is routed through the VPN;
                // tracked so cancelProbe can close it to unblock connect or read.
                val socket = track(vpn.socketFactory.createSocket()) as Socket
                try {
                    socket.soTimeout = 7_000
                    socket.connect(InetSocketAddress(dns, 53), 7_000)
                    // Random 16-bit query id, 0 to 65535, that validate matches against the reply.
                    val query = DnsProbeWire.query(SecureRandom().nextInt(65_536))
                    // DNS over TCP prefixes each message with a two-byte length, written here and
                    // read back with readUnsignedShort before readFully.
                    DataOutputStream(socket.getOutputStream()).apply { writeShort(query.size); write(query); flush() }
                    val input = DataInputStream(socket.getInputStream())
                    DnsProbeWire.validate(query, ByteArray(input.readUnsignedShort()).also { input.readFully(it) })
                } finally {
                    socket.close()
                    untrack(socket)
                }
            }
            step("awg.https") {
                // openConnection on the VPN network sends the request through the tunnel; with
                // redirects off the first response settles the check.
                val connection = vpn.openConnection(URL(AppEndpoint.origin)) as HttpURLConnection
                val closer = track(AutoCloseable { connection.disconnect() })
                try {
                    connection.connectTimeout = 7_000
                    connection.readTimeout = 7_000
                    connection.instanceFollowRedirects = false
                    // Any HTTP status shows the request crossed the tunnel.
                    check(connection.responseCode > 0)
                } finally {
                    connection.disconnect()
                    untrack(closer)
                }
            }
            checksPassed.element = true
            // A share moves through awg.handshake first; a gateway failure is filed under acceptance.
            action.element = "gateway.acceptance"
            // Only a share or a nonzero gateway port continues to the gateway phase; otherwise the
            // session ends complete here.
            if (share || gatewayPort > 0) {
                AwgProbeGatewayPhase(
                    share, action, handle, started, this, underlying, vpn, profileDns, tunnelSource, reportId, gatewayPort,
                    hotspotTest, checksPassed, deadline, attempt, supportStarted, metricsMeter, metricsSession, metricsJob, cm,
                ).run()
            }
        } catch (e: Exception) {
            failure = e
        } finally {
            // The job may already be cancelled, so NonCancellable lets this cleanup's suspending
            // calls run to the end.
            withContext(NonCancellable) {
                deadline.cancel()
                metricsJob.element?.cancel()
                // Waits for the metrics job so the final sample below is not overwritten by a late
                // update.
                AwgProbeMetricsJoiner(metricsJob).run()
                metricsMeter.element?.let { meter ->
                    val now = SystemClock.elapsedRealtime()
                    metricsSession.element?.traffic?.let { meter.traffic(now, it.received, it.sent) }
                    SessionMetrics.mutable.value = meter.finish(now)
                }
                // The backend forgets a handle once its device is gone, which confirms the stop.
                val tunnelStopped = handle.element < 0 || run {
                    recordProbeEvent(reportId, "awg.cleanup", "start")
                    runCatching { GoBackend.awgTurnOff(handle.element); GoBackend.awgGetConfig(handle.element) == null }
                        .getOrDefault(false)
                        .also { recordProbeEvent(reportId, "awg.cleanup", if (it) "complete" else "unconfirmed") }
                }
                // Closed in reverse order of opening: the tun first, then the network callback,
                // then the uplink binding.
                closers.asReversed().forEach { runCatching { it.close() } }
                val e = failure
                // The gateway session's close failure may ride along as a suppressed exception.
                val cleanupFailure = e?.let { (it.suppressed.toList() + it).filterIsInstance<GatewayCleanupFailure>().firstOrNull() }
                val cleanupUnconfirmed = cleanupFailure != null
                // Example: STOP during awg.dns_tcp gives e = cancellation, stopping true and
                // timedOut false, so stopped is true, result is cancelled and failed stays false
                // if the tunnel stop was confirmed.
                val stopped = e != null && stopping && !timedOut
                // && binds tighter than ||: a user stop is not a failure, but an unconfirmed
                // tunnel or gateway cleanup is, even after success.
                val failed = e != null && !stopped || !tunnelStopped || cleanupUnconfirmed
                // Priority is success, then timeout, then a stop, then the mapped failure code.
                val result = when {
                    e == null -> "complete"
                    timedOut -> "timeout"
                    stopping -> "cancelled"
                    else -> failureCode(e)
                }
                if (e != null) recordProbeEvent(reportId, action.element, result)
                recordProbeEvent(reportId, "awg.probe", result)
                // Cleanup problems outrank every other outcome, success included.
                val message = when {
                    cleanupUnconfirmed -> AwgProbeMessages[14]
                    !tunnelStopped -> AwgProbeMessages[6]
                    e == null -> AwgProbeMessages[if (gatewayPort > 0) 9 else 2]
                    timedOut -> AwgProbeMessages[5]
                    stopping -> AwgProbeMessages[if (share) 12 else 4]
                    e is AccountFailure -> e.detail
                    otherVpn -> AwgProbeMessages[8]
                    e is SecurityException -> AwgProbeMessages[7]
                    // A share that had become ready and then failed is reported as an ended
                    // session that can be reconnected.
                    share && GatewayShare.state.value.ready -> AwgProbeMessages[13]
                    else -> AwgProbeMessages[3]
                }
                // An unconfirmed cleanup leaves the attempt and support session to the cleanup retry.
                if (!cleanupUnconfirmed) {
                    journal?.finish(
                        attempt,
                        when {
                            // A share ended by the user counts as ok with reason disconnected.
                            e == null || stopped && share -> "ok"
                            stopped -> "cancelled"
                            timedOut -> "timeout"
                            else -> "error"
                        },
                        when {
                            e == null -> ""
                            stopped && share -> "disconnected"
                            e is AccountFailure -> AndroidJournal.accountReason(e.code)
                            else -> result
                        },
                    )
                    if (supportStarted.element) diagnostics.supportStop(attempt, failed)
                }
                AwgProbe.mutable.value = AwgProbeUi(
                    message = message,
                    error = message.takeIf { failed },
                    accountFailureCode = (e as? AccountFailure)?.code.orEmpty(),
                    reportId = diagnostics.finishReport(reportId, failed),
                )
                if (cleanupFailure != null) {
                    // Carries the attempt and retry flag so the cleanup retry can finish what was
                    // left open.
                    GatewayShare.mutable.value = GatewayShareUi(cleanupRequired = true, cleanupAttempt = attempt, cleanupRetryable = cleanupFailure.retryable)
                } else if (share) {
                    GatewayShare.mutable.value = GatewayShareUi()
                }
                // A pending support disconnect keeps the service in the foreground until it is sent.
                val needsFlush = diagnostics.hasPendingDisconnects()
                // Created LAZY inside the lock so flushJob and the lifecycle's flushing state are
                // set before the job can run; it starts only after the lock is released.
                val launched = Ref.ObjectRef<Job?>()
                val teardown = synchronized(lifecycleLock) {
                    if (needsFlush) {
                        launched.element = scope.launch(start = CoroutineStart.LAZY) { FlushTeardown(this@AwgProbeService, launched, gen)() }
                        flushJob = launched.element
                    }
                    lifecycle.onSessionFinished(gen, needsFlush)
                }
                launched.element?.start()
                // With a flush pending the Teardown is a no-op, so the service stays in the
                // foreground until the flush ends.
                applyTeardown(teardown)
            }
        }
    }

    // Opens a UDP socket bound to the tunnel network, connected to port 53, and sends one query
    // with a random id; the socket is closed and untracked on every exit.
    private fun udpDns(
        vpn: Network,
        server: InetAddress,
        schedule: List<Long>,
        timeoutMillis: Long,
        validate: (ByteArray, ByteArray) -> ByteArray,
    ): UdpDnsProbe.Result {
        val socket = track(DatagramSocket()) as DatagramSocket
        try {
            vpn.bindSocket(socket)
            socket.connect(server, 53)
            return UdpDnsProbe.exchange(socket, DnsProbeWire.query(SecureRandom().nextInt(65_536)), schedule, timeoutMillis, validate)
        } finally {
            socket.close()
            untrack(socket)
        }
    }

    /**
     * Runs while sharing is live: traffic from the relay's routing lines and a DNS round trip
     * through the tunnel every 2 s, until the share cancels this job.
     */
    internal suspend fun publishMetrics(vpn: Network, meter: SessionMetricsMeter, sharing: GatewayTestSession) {
        // Ends only through cancellation, raised at delay or through track; errors other than
        // IOException from the DNS probe also end it.
        while (true) {
            val traffic = sharing.traffic
            SessionMetrics.mutable.value =
                if (traffic == null) meter.unavailable() else meter.traffic(SystemClock.elapsedRealtime(), traffic.received, traffic.sent)
            val server = profileDns.firstOrNull()
            SessionMetrics.mutable.value =
                if (server == null) {
                    meter.probeUnavailable()
                } else {
                    meter.probe(
                        try {
                            // A single send with a 2 s timeout; an IOException is recorded as a
                            // missing latency sample.
                            udpDns(vpn, server, listOf(0L), 2_000L, DnsProbeWire::validate).elapsedMillis
                        } catch (_: IOException) {
                            null
                        },
                    )
                }
            delay(2_000)
        }
    }

    /**
     * notify = false keeps a side check out of the support failure summary; it is still recorded.
     */
    internal fun recordProbeEvent(
        reportId: String,
        action: String,
        result: String,
        facts: Map<String, Long> = emptyMap(),
        notify: Boolean = true,
    ) {
        // notify is passed as reportFailure; the event goes into the same report either way.
        diagnostics.event(action, result, facts, reportFailure = notify, reportId = reportId)
    }

    /**
     * Once a stop has run nothing would close x later, so it is closed here and the caller is
     * cancelled.
     */
    internal fun track(x: AutoCloseable): AutoCloseable {
        // Check and insert share the lock with cancelProbe's drain, so each object is either
        // drained by cancelProbe or closed here; x is returned so callers can wrap a creation call
        // and cast it back.
        synchronized(tracked) {
            if (!stopping) return x.also { tracked += it }
        }
        runCatching { x.close() }
        throw CancellationException()
    }

    internal fun untrack(x: AutoCloseable) {
        synchronized(tracked) { tracked -= x }
    }

    // Checked in order; exceptions other than these two go to AndroidJournal.exceptionReason.
    internal fun failureCode(e: Exception): String = when (e) {
        is SSLException -> "tls_failure"
        is ConnectException -> "connect_failure"
        else -> AndroidJournal.exceptionReason(e)
    }

    /**
     * Marks the session as stopping, closes what it blocks on and cancels it; the session then
     * reports and tears itself down.
     */
    internal fun cancelProbe(reason: String) {
        // Drained under the lock but closed outside it, so a slow close does not block track or
        // untrack.
        val open = synchronized(tracked) {
            stopping = true
            tracked.toList().also { tracked.clear() }
        }
        // Closing sockets first unblocks I/O that coroutine cancellation alone does not interrupt.
        open.forEach { runCatching { it.close() } }
        session?.cancel(CancellationException(reason))
    }

    internal fun applyTeardown(t: AwgServiceLifecycle.Teardown) {
        if (t.stopForeground) stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf with a start id stops the service only if that id is the most recent start the
        // service received.
        t.stopSelfId?.let { stopSelf(it) }
    }
}
