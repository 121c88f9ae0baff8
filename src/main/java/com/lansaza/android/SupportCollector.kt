/*
 * Tracks one device's connection attempt, its latest measurement sample and its most recent
 * failure, and turns them into a diagnostics JSON observation on request. Callers move the state
 * through device, begin, connected and stop, feed samples through accept, report failures through
 * failure and clear them through recovered or stop, while snapshot reads everything at once. Every
 * public method is synchronized on the instance, so all mutable fields share that one lock. A
 * device must be set before failure records anything or snapshot returns an object, and accept
 * takes samples only after begin.
 */
package com.lansaza.android

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

/**
 * clock stamps observations and errors, while monotonic supplies milliseconds used only to measure
 * sample age, so wall-clock jumps do not affect freshness.
 */
internal class SupportCollector(
    private val version: String,
    private val build: Int,
    private val clock: () -> Instant = { Instant.now() },
    private val monotonic: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Generated once per collector; together with sequence it orders the observations this
    // instance emits.
    private val instance = UUID.randomUUID()
    private var device: String? = null
    // Raised by each snapshot that has a device and never reset, not even by clear or a device
    // change.
    private var sequence = 0L
    private var state = SupportDiagnosticsV1.Connection.DISCONNECTED
    private var connection: UUID? = null
    private var started: Instant? = null
    private var sample: SupportMeasurements? = null
    // Monotonic milliseconds at which the current sample was accepted; snapshot compares it
    // against a 5000 ms window.
    private var sampleTick = 0L
    private var lastError: SupportDiagnosticsV1.Error? = null
    // Action name of the last recorded failure, matched by recovered; device() leaves it set, but
    // recovered ignores it unless lastError is active.
    private var errorCause: String? = null

    @Synchronized
    fun device(id: String) {
        // The id must be 8 to 64 letters, digits, underscores or hyphens, otherwise require throws
        // IllegalArgumentException.
        require(Regex("[A-Za-z0-9_-]{8,64}").matches(id))
        // Repeating the current id keeps the attempt, sample and error untouched.
        if (device == id) return
        device = id
        // A new device drops all per-device attempt state, but sequence and instance carry over.
        connection = null; started = null; sample = null; state = SupportDiagnosticsV1.Connection.DISCONNECTED; lastError = null
    }

    @Synchronized fun clear() {
        device = null; connection = null; started = null; sample = null; lastError = null; errorCause = null
        state = SupportDiagnosticsV1.Connection.DISCONNECTED
    }

    // Starts a new attempt; an earlier error survives for reporting but is marked inactive.
    @Synchronized fun begin(attempt: UUID = UUID.randomUUID()) {
        connection = attempt
        started = clock()
        state = SupportDiagnosticsV1.Connection.PREPARING
        sample = null
        lastError = lastError?.copy(active = false)
    }

    // Ignored until begin has set an attempt.
    @Synchronized fun connected() {
        if (connection != null) {
            state = SupportDiagnosticsV1.Connection.CONNECTED
            lastError = lastError?.copy(active = false)
        }
    }

    // A line that parse rejects with null yields false.
    @Synchronized fun accept(line: String) = SupportMeasurements.parse(line, clock())?.let { accept(it) } ?: false

    @Synchronized fun accept(next: SupportMeasurements): Boolean {
        // Samples count only while an attempt is PREPARING or CONNECTED.
        if (connection == null || state !in setOf(SupportDiagnosticsV1.Connection.PREPARING, SupportDiagnosticsV1.Connection.CONNECTED)) return false
        val previous = sample
        // Counters must not go backwards, except for the gauge slots 4, 9 and 16.
        if (previous != null) for (i in next.values.indices) {
            if (i in setOf(4, 9, 16)) continue
            // Example: slot 0 was 120 and now reads 100, so the whole sample is rejected and the
            // previous one stays.
            if (next.values[i] < previous.values[i]) return false
        }
        sample = next
        sampleTick = monotonic()
        return true
    }

    // Account codes in this set are passed through unchanged as the error reason.
    private val profileReasons = setOf(
        "invalid_request", "invalid_token", "scope_required", "access_required", "access_expired",
        "device_paused", "device_conflict", "not_found", "rate_limited", "unavailable",
    )

    @Synchronized fun failure(action: String, result: String, accountCode: String?, accountStatus: Int, hotspotCode: Long? = null, attempt: UUID? = null) {
        if (device == null) return
        // A failure tagged with a different attempt, arriving after the current one has ended,
        // discards that ended attempt so the snapshot no longer shows it.
        if (attempt != null && connection != null && connection != attempt && state in setOf(SupportDiagnosticsV1.Connection.DISCONNECTED, SupportDiagnosticsV1.Connection.ERROR)) {
            connection = null; started = null; sample = null; state = SupportDiagnosticsV1.Connection.DISCONNECTED
        }
        // While an error is active, probe and acceptance failures do not replace it.
        if (lastError?.active == true && (action == "awg.probe" || action == "gateway.acceptance")) return
        // Branches are tried in order, so exact actions win over the generic gateway., broker. and
        // adb. prefix branch, and anything unknown falls to APP with connection_error.
        val (source, stage) = when {
            action in setOf("gateway.idle_probe", "gateway.liveness", "gateway.data_health", "gateway.data_health_attempt", "gateway.data_probe") -> SupportDiagnosticsV1.Source.HELPER to "runtime.check"
            action == "gateway.cleanup" -> SupportDiagnosticsV1.Source.HELPER to "cleanup"
            action == "gateway.shell" || action == "gateway.shell.prepare" || action == "gateway.shell_launch" -> SupportDiagnosticsV1.Source.HELPER to "sharing.start"
            action == "gateway.underlying" || action == "gateway.upstream" -> SupportDiagnosticsV1.Source.HELPER to "runtime.host"
            action == "gateway.network" -> SupportDiagnosticsV1.Source.HELPER to "tun.create"
            action == "gateway.relay" || action == "gateway.relay_lifecycle" -> SupportDiagnosticsV1.Source.HELPER to "relay.start"
            action == "gateway.hotspot" -> SupportDiagnosticsV1.Source.HELPER to "forwarding.enable"
            action == "gateway.acceptance" || action == "broker.probe" || action == "broker.launch" || action == "broker.validate" -> SupportDiagnosticsV1.Source.HELPER to "preflight"
            action == "broker.read" -> SupportDiagnosticsV1.Source.HELPER to "preflight"
            action == "adb.pair" || action == "adb.pairing" -> SupportDiagnosticsV1.Source.HELPER to "adb.pairing"
            action == "adb.connect" || action == "adb.identity" -> SupportDiagnosticsV1.Source.HELPER to "adb.connect"
            action == "awg.account" -> SupportDiagnosticsV1.Source.PROFILE to "other"
            action == "awg.profile" -> SupportDiagnosticsV1.Source.PROFILE to "profile"
            action == "awg.handshake" || action == "awg.runtime" -> SupportDiagnosticsV1.Source.APP to "native_state"
            action in setOf("awg.network", "awg.dns", "awg.dns_tcp", "awg.dns_udp", "awg.https", "awg.https_tls", "awg.https_connect", "awg.https_response") -> SupportDiagnosticsV1.Source.APP to "network_check_failed"
            action == "awg.cleanup" -> SupportDiagnosticsV1.Source.APP to "routing_result"
            action == "awg.foreground" -> SupportDiagnosticsV1.Source.APP to "setup_failed"
            action == "awg.preflight" -> SupportDiagnosticsV1.Source.APP to "uplink_check"
            action == "awg.native" || action == "awg.tun" || action == "awg.tunnel" || action == "awg.routes" -> SupportDiagnosticsV1.Source.APP to "protocol_start"
            action == "awg.network_ready" || action == "awg.udp_stability" -> SupportDiagnosticsV1.Source.APP to "network_check_failed"
            action.startsWith("gateway.") || action.startsWith("broker.") || action.startsWith("adb.") -> SupportDiagnosticsV1.Source.HELPER to "other"
            else -> SupportDiagnosticsV1.Source.APP to "connection_error"
        }
        // Unknown results map to family 0.
        val family = when (result) { "invalid_input", "invalid_state" -> 4; "permission_failure" -> 3; "timeout", "socket_timeout" -> 1; "io_failure" -> 2; "connect_failure" -> 10; "tls_failure" -> 11; "adb_port_unavailable" -> 13; "adb_pairing_required" -> 14; "lost" -> 5; "unconfirmed" -> 6; "adb_debugging_off" -> 12; else -> 0 }
        // A reason exists only for PROFILE sources; an account code beats the HTTP status, e.g. a
        // null code with status 429 gives rate_limited.
        val reason = when {
            source != SupportDiagnosticsV1.Source.PROFILE -> null
            accountCode == "slot_occupied" -> "device_limit"
            accountCode in profileReasons -> accountCode
            accountStatus == 401 -> "invalid_token"
            accountStatus == 429 -> "rate_limited"
            accountStatus >= 500 -> "unavailable"
            result == "io_failure" || result == "socket_timeout" -> "transport_error"
            action == "awg.profile" && accountCode == null && result == "invalid_state" -> "invalid_response"
            else -> "other"
        }
        val hotspot = if (action == "gateway.hotspot") HotspotStartFailure.fromCode(hotspotCode) else null
        // Example: adb.connect with timeout gives 200 + 1 = 201, and awg.tun with lost gives 100 +
        // 5 = 105; a profile failure with status 404 uses 404 itself.
        val code = hotspot?.code ?: when {
            reason != null && accountStatus in 400..599 -> accountStatus
            else -> (if (source == SupportDiagnosticsV1.Source.HELPER) 200 else 100) + family
        }
        // The new error is active and stamped with the current clock.
        lastError = SupportDiagnosticsV1.Error(clock(), source, code, true, stage, reason)
        errorCause = action
    }

    // Returns true only when an active error came from one of the given actions and is now marked
    // inactive.
    @Synchronized fun recovered(causes: Set<String>): Boolean {
        if (lastError?.active != true || errorCause !in causes) return false
        lastError = lastError?.copy(active = false)
        return true
    }

    // A stale attempt id or a repeated stop with the same outcome returns false; a clean stop
    // deactivates the error, a failed one leaves it active.
    @Synchronized fun stop(failed: Boolean, attempt: UUID? = null): Boolean {
        if (connection == null || attempt != null && connection != attempt) return false
        val next = if (failed) SupportDiagnosticsV1.Connection.ERROR else SupportDiagnosticsV1.Connection.DISCONNECTED
        if (state == next) return false
        state = next
        if (!failed) lastError = lastError?.copy(active = false)
        return true
    }

    @Synchronized fun snapshot(trigger: SupportDiagnosticsV1.Trigger): JSONObject? {
        val id = device ?: return null
        val collected = clock()
        sequence += 1
        // A sample stamped later than the collection time is treated as absent.
        val current = sample?.takeIf { !it.sampledAt.isAfter(collected) }
        val stopped = state == SupportDiagnosticsV1.Connection.DISCONNECTED || state == SupportDiagnosticsV1.Connection.ERROR
        val connected = state == SupportDiagnosticsV1.Connection.CONNECTED
        // Live means connected with a sample accepted 0 to 5000 ms ago; a negative difference is
        // not live.
        val live = connected && monotonic() - sampleTick in 0..5000
        // Measurements appear only when live or stopped; e.g. connected with a 7000 ms old sample
        // sends no values but keeps sampledAt and sets stale true.
        return SupportDiagnosticsV1.encode(SupportDiagnosticsV1.Observation(
            deviceId = id,
            instanceId = instance,
            sequence = sequence,
            observedAt = collected,
            version = version,
            build = build,
            trigger = trigger,
            connection = state,
            connectionId = connection,
            startedAt = started?.takeIf { !it.isAfter(collected) },
            error = lastError?.takeIf { !it.at.isAfter(collected) },
            measurements = current?.takeIf { live || stopped },
            sampledAt = current?.sampledAt,
            stale = current?.let { !live } ?: false,
        ))
    }
}
