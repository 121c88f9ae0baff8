/*
 * Runs the gateway phase of an AWG probe: when sharing, it first requires a fresh tunnel
 * handshake, then it drives a GatewayTestSession over the underlying and VPN networks. When
 * sharing, it publishes ready state to the UI and starts a metrics coroutine. It then loops every
 * two seconds, checking that the underlying network and the AWG device still exist, maintaining
 * the session and verifying data every 30 seconds. Step names and the metrics job pass back to the
 * caller through shared Ref cells. Any error cancels metrics and propagates.
 */
package com.lansaza.android

import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.GoBackend

/**
 * The Ref parameters are cells shared with the caller, so writes here to action, metricsMeter,
 * metricsSession and metricsJob stay visible to it after run returns or throws.
 */
internal class AwgProbeGatewayPhase(
    val share: Boolean,
    val action: Ref.ObjectRef<String>,
    val handle: Ref.IntRef,
    val started: Long,
    val probe: AwgProbeService,
    val underlying: Network,
    val vpn: Network,
    val profileDns: List<Inet4Address>,
    val tunnelSource: Inet4Address?,
    val reportId: String,
    val gatewayPort: Int,
    val hotspotTest: Boolean,
    val checksPassed: Ref.BooleanRef,
    val deadline: Job,
    val attempt: String?,
    val supportStarted: Ref.BooleanRef,
    val metricsMeter: Ref.ObjectRef<SessionMetricsMeter?>,
    val metricsSession: Ref.ObjectRef<GatewayTestSession?>,
    val metricsJob: Ref.ObjectRef<Job?>,
    val cm: ConnectivityManager,
) {
    suspend fun run() {
        // The handshake check runs only when sharing; a test-only run goes straight to the gateway
        // session.
        if (share) {
            action.element = "awg.handshake"
            probe.recordProbeEvent(reportId, action.element, "start")
            val stats = GoBackend.awgGetConfig(handle.element).orEmpty()
            val lastHandshake = stats.statValue("last_handshake_time_sec")
            // The handshake time is in seconds, so it is scaled to milliseconds and may be up to
            // one second before started. For example, started 10_000_500 and handshake 10_000
            // gives 10_000_000 ≥ 9_999_500, which passes, provided both byte counters are nonzero.
            check(lastHandshake * 1000 >= started - 1000 && stats.statValue("rx_bytes") > 0 && stats.statValue("tx_bytes") > 0)
            probe.recordProbeEvent(
                reportId,
                action.element,
                "complete",
                mapOf(
                    "fresh" to 1L,
                    "rx_bytes" to stats.statValue("rx_bytes"),
                    "tx_bytes" to stats.statValue("tx_bytes"),
                ),
            )
            action.element = "gateway.acceptance"
        }
        // checkNotNull throws before any session exists if there is no tunnel source address.
        GatewayTestSession(probe, probe.diagnostics, underlying, vpn, profileDns, checkNotNull(tunnelSource), { probe.stopping }, reportId)
            .use { sharing ->
                val closeSharing =
                    probe.track(
                        AutoCloseable {
                            sharing.abort()
                        },
                    )
                try {
                    // A null settings load fails here whenever a hotspot test or sharing needs
                    // them.
                    val settings = if (hotspotTest || share) checkNotNull(WifiSettingsStore(probe).load()) else null
                    sharing.run(gatewayPort, settings)
                    if (!share) {
                        // In a test-only run the session has finished, so any metrics job left in
                        // the shared cell is cancelled.
                        metricsJob.element?.cancel()
                    } else {
                        check(checksPassed.element)
                        // The deadline Job is cancelled only after the checks have passed, just
                        // before the open-ended share loop begins.
                        deadline.cancel()
                        var lastDataCheck = SystemClock.elapsedRealtime()
                        GatewayShare.mutable.value = GatewayShareUi(running = true, ready = true)
                        AwgProbe.mutable.value = AwgProbeUi(running = true, message = "Раздача работает. Подключи консоль к сети из приложения.")
                        probe.recordProbeEvent(reportId, "gateway.share", "ready")
                        // supportConnected is reported only when there is no attempt or support
                        // has already started.
                        if (attempt == null || supportStarted.element) probe.diagnostics.supportConnected()
                        val meter = SessionMetricsMeter(SystemClock.elapsedRealtime())
                        metricsMeter.element = meter
                        metricsSession.element = sharing
                        metricsJob.element =
                            probe.scope.launch {
                                probe.publishMetrics(vpn, meter, sharing)
                            }
                        // Stop requests are checked before each delay and become a
                        // CancellationException that ends the share.
                        if (probe.stopping) throw CancellationException()
                        delay(2_000)
                        while (true) {
                            // Null capabilities mean the system no longer knows the underlying
                            // network, so sharing ends with an error.
                            if (cm.getNetworkCapabilities(underlying) == null) {
                                probe.recordProbeEvent(reportId, "gateway.underlying", "lost")
                                error("Sharing underlying network lost")
                            }
                            if (GoBackend.awgGetConfig(handle.element) == null) {
                                probe.recordProbeEvent(reportId, "awg.runtime", "lost")
                                error("Sharing AWG device lost")
                            }
                            sharing.maintain()
                            // Verification is throttled: with 2-second pauses, a check at time 0
                            // is followed by the next once 30_000 ms have passed, roughly every
                            // 15th pass.
                            if (SystemClock.elapsedRealtime() - lastDataCheck >= 30_000) {
                                try {
                                    sharing.verifyData()
                                } catch (e: Exception) {
                                    // A failure caused by cancellation or stopping is rethrown as
                                    // plain cancellation and skips the resolver diagnostic.
                                    if (e is CancellationException || probe.stopping) throw CancellationException()
                                    // Check whether an alternate resolver still answers through the tunnel, then rethrow.
                                    try {
                                        probe.recordProbeEvent(reportId, "gateway.failure_alt_dns", "start")
                                        // Tracking lets the probe close the socket during a stop;
                                        // whatever the outcome, it is closed and untracked in
                                        // finally.
                                        val alternateDns = probe.track(DatagramSocket()) as DatagramSocket
                                        try {
                                            vpn.bindSocket(alternateDns)
                                            alternateDns.soTimeout = 7_000
                                            alternateDns.connect(InetAddress.getByName("9.9.9.9"), 53)
                                            // A random query id in 0..65535 goes into the request,
                                            // which validate receives alongside the reply.
                                            val request = DnsProbeWire.query(SecureRandom().nextInt(65_536))
                                            alternateDns.send(DatagramPacket(request, request.size))
                                            val response = ByteArray(4_096)
                                            val received = DatagramPacket(response, response.size)
                                            alternateDns.receive(received)
                                            // Only the received bytes are copied, not the whole
                                            // 4_096-byte buffer.
                                            DnsProbeWire.validate(request, received.data.copyOf(received.length))
                                        } finally {
                                            alternateDns.close()
                                            probe.untrack(alternateDns)
                                        }
                                        probe.recordProbeEvent(reportId, "gateway.failure_alt_dns", "complete")
                                    } catch (altDnsFailure: Exception) {
                                        // The resolver result is recorded without notifying, and
                                        // its failure is swallowed so the original error e is what
                                        // propagates.
                                        probe.recordProbeEvent(reportId, "gateway.failure_alt_dns", probe.failureCode(altDnsFailure), notify = false)
                                    }
                                    throw e
                                }
                                lastDataCheck = SystemClock.elapsedRealtime()
                            }
                            if (probe.stopping) throw CancellationException()
                            delay(2_000)
                        }
                    }
                } catch (t: Throwable) {
                    // Any error, including cancellation, stops the metrics coroutine before it is
                    // rethrown.
                    metricsJob.element?.cancel()
                    throw t
                } finally {
                    probe.untrack(closeSharing)
                }
            }
    }

    companion object {
        // Reads the numeric value of a `name=value` line from the AWG runtime config, 0 if absent.
        private fun String.statValue(name: String): Long = lineSequence().firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.toLongOrNull() ?: 0
    }
}
