/*
 * Turns one validated Observation into a fixed-shape diagnostics JSONObject. The nested data
 * classes check their own fields when constructed, so encode relies on those checks and only
 * validates the version string itself. Each section starts with every key present, set to JSON
 * null or an "unavailable" status. When measurements exist, encode overwrites the downloads, dns,
 * traffic and console values from them. The finished object is serialized once to measure its size
 * against the byte cap and is then returned unchanged.
 */
package com.lansaza.android

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

import org.json.JSONObject

/**
 * Encodes app observations in the `lansaza-app-diagnostics-v1` format.
 * The encoded payload is limited to 8192 bytes of UTF-8 JSON.
 */
internal object SupportDiagnosticsV1 {
    private const val FORMAT = "lansaza-app-diagnostics-v1"
    /**
     * Compared with the UTF-8 byte length of the whole serialized report, not its character count,
     * so multi-byte characters in stage or reason use more of the budget.
     */
    private const val MAX_PAYLOAD_BYTES = 8_192

    /**
     * encode writes the wire string, not the constant name, so renaming a constant leaves output
     * unchanged while editing a wire value changes the format.
     */
    enum class Trigger(val wire: String) {
        CONNECT("connect"),
        STATE_CHANGED("state_changed"),
        ERROR("error"),
        RECOVERED("recovered"),
        NETWORK_CHANGED("network_changed"),
        HEARTBEAT("heartbeat"),
        DISCONNECTED("disconnected")
    }

    enum class Connection(val wire: String) {
        PREPARING("preparing"),
        CONNECTED("connected"),
        STOPPING("stopping"),
        DISCONNECTED("disconnected"),
        ERROR("error")
    }

    enum class Source(val wire: String) {
        APP("app"),
        HELPER("console_helper"),
        PROFILE("profile")
    }

    /**
     * stage defaults to "other" and reason to null, which encode writes as JSON null.
     */
    data class Error(
        val at: Instant,
        val source: Source,
        val code: Int,
        val active: Boolean,
        val stage: String = "other",
        val reason: String? = null
    ) {
        init {
            // Codes outside 0 through 1000 inclusive throw IllegalArgumentException here, so an
            // out-of-range code never reaches encode.
            require(code in 0..1000)
        }
    }

    data class Observation(
        val deviceId: String,
        val instanceId: UUID,
        val sequence: Long,
        val observedAt: Instant,
        val version: String,
        val build: Int,
        val trigger: Trigger,
        val connection: Connection,
        val connectionId: UUID? = null,
        val startedAt: Instant? = null,
        val error: Error? = null,
        val measurements: SupportMeasurements? = null,
        val sampledAt: Instant? = null,
        val stale: Boolean = false
    ) {
        init {
            // deviceId must be 8 to 64 characters drawn from letters, digits, underscore or
            // hyphen; "abc" fails on length and "abc.defgh" fails on the dot.
            require(Regex("[A-Za-z0-9_-]{8,64}").matches(deviceId))
            // Only random version-4 UUIDs with variant 2 pass; UUID.nameUUIDFromBytes gives
            // version 3 and would throw.
            require(instanceId.version() == 4 && instanceId.variant() == 2)
            if (connectionId != null) {
                require(connectionId.version() == 4 && connectionId.variant() == 2)
            }
            // until excludes its end, so the accepted range is 1 through 9_000_000_000_000_000,
            // and zero or negative sequences throw.
            require(sequence in 1L until 9_000_000_000_000_001L)
            require(build > 0)
            // Both stamps may equal observedAt but not follow it; a null value skips the check.
            require(startedAt == null || startedAt <= observedAt)
            require(error == null || error.at <= observedAt)
        }
    }

    fun encode(observation: Observation): JSONObject {
        // Keeps only major.minor.patch, so "2.10.3-beta.1" encodes as "2.10.3"; "2.10" or a
        // leading "v" has no match and throws.
        val version = Regex("""^(\d{1,10}\.\d{1,10}\.\d{1,10})(?:-[A-Za-z0-9.-]+)?$""")
            .matchEntire(observation.version)
            ?.groupValues?.get(1)
            ?: throw IllegalArgumentException("Invalid app version")
        // A lambda so each probe gets its own JSONObject instead of one instance placed under both
        // keys.
        val placeholder = { json("state" to "not_run", "httpStatus" to null) }
        // Starting downloads section, used as-is when measurements is null; the counters are put
        // as explicit JSON nulls so their keys still appear.
        val downloads = json(
            "requestedEnabled" to null,
            "appliedEnabled" to null,
            "preference" to json(
                "status" to "unavailable",
                "enabledAtRead" to null,
                "ageAtReadSeconds" to null,
                "readAt" to null
            ),
            "observedPath" to null,
            "probes" to json("xbox" to placeholder(), "playstation" to placeholder())
        ).also { out ->
            listOf(
                "directUpBytes", "directDownBytes", "tunnelUpBytes", "tunnelDownBytes",
                "unverifiedBytes", "started", "bound", "responded", "failed", "waiting", "stalled"
            ).forEach { out.put(it, JSONObject.NULL) }
        }
        val dns = json("status" to "unavailable").also { out ->
            listOf("queries", "ok", "local", "timeout", "forwardError", "badReply", "lastQueryAt")
                .forEach { out.put(it, JSONObject.NULL) }
        }
        val traffic = JSONObject().also { out ->
            listOf(
                "tunnelUpBytes",
                "tunnelDownBytes",
                "directUpBytes",
                "directDownBytes",
                "relayUpBytes",
                "relayDownBytes"
            ).forEach { out.put(it, JSONObject.NULL) }
        }
        // Overwrites the defaults; observedPath is "direct" only when downloadDown is above zero.
        // tunnelUpBytes, tunnelDownBytes, unverifiedBytes and stalled are never set here and stay
        // null.
        observation.measurements?.let { measurements ->
            downloads.put("requestedEnabled", true)
                .put("appliedEnabled", true)
                .put(
                    "preference",
                    json(
                        "status" to "not_applicable",
                        "enabledAtRead" to null,
                        "ageAtReadSeconds" to null,
                        "readAt" to null
                    )
                )
                .put("observedPath", if (measurements.downloadDown > 0) "direct" else "unconfirmed")
            mapOf(
                "directUpBytes" to measurements.downloadUp,
                "directDownBytes" to measurements.downloadDown,
                "started" to measurements.started,
                "bound" to measurements.bound,
                "responded" to measurements.responded,
                "failed" to measurements.failed,
                "waiting" to measurements.waiting
            ).forEach { (field, value) -> downloads.put(field, value) }
            // status is "observed" only for a positive query count; zero queries still write their
            // zero counters.
            dns.put("status", if (measurements.queries > 0) "observed" else "not_observed")
                .put("queries", measurements.queries)
                .put("ok", measurements.ok)
                .put("timeout", measurements.timeout)
                .put("forwardError", measurements.forwardError)
                // "local" and "badReply" are not measured and stay null.
                .put("lastQueryAt", encodeStamp(observation, measurements.lastQuery) ?: JSONObject.NULL)

            // The direct and tunnel counters here come from directUp, directDown, tunnelUp and
            // tunnelDown, separate from the download counters above.
            traffic
                .put("directUpBytes", measurements.directUp)
                .put("directDownBytes", measurements.directDown)
                .put("tunnelUpBytes", measurements.tunnelUp)
                .put("tunnelDownBytes", measurements.tunnelDown)
                // Relay totals combine the direct and tunnel counters.
                .put("relayUpBytes", measurements.directUp + measurements.tunnelUp)
                .put("relayDownBytes", measurements.directDown + measurements.tunnelDown)
        }
        val result = json(
            "format" to FORMAT,
            "deviceId" to observation.deviceId,
            "instanceId" to observation.instanceId.toString(),
            "sequence" to observation.sequence,
            "observedAt" to time(observation.observedAt),
            "trigger" to observation.trigger.wire,
            "app" to json(
                "version" to version,
                "build" to observation.build,
                "mode" to "console",
                "platform" to "android",
                "architecture" to "arm64"
            ),
            "connection" to json(
                "id" to observation.connectionId?.toString(),
                "state" to observation.connection.wire,
                "startedAt" to observation.startedAt?.let(::time)
            ),
            "snapshot" to json(
                "status" to when {
                    // stale wins over measurements, so a stale sample that has measurements still
                    // reports "stale"; "fresh" needs measurements and stale false.
                    observation.stale -> "stale"
                    observation.measurements != null -> "fresh"
                    else -> "unavailable"
                },
                "sampledAt" to observation.sampledAt?.let(::time)
            ),
            "downloads" to downloads,
            "dns" to dns,
            "console" to json(
                "neighborPresent" to null,
                "trafficObserved" to observation.measurements?.let { it.lastClient > 0 },
                "lastTrafficAt" to observation.measurements?.lastClient
                    ?.let { encodeStamp(observation, it) }
            ),
            "traffic" to traffic,
            "lastError" to observation.error?.let {
                // exitCode and probe are always null; with no error the whole lastError value is
                // JSON null.
                json(
                    "at" to time(it.at),
                    "source" to it.source.wire,
                    "stage" to it.stage,
                    "code" to it.code,
                    "reason" to it.reason,
                    "exitCode" to null,
                    "probe" to null,
                    "active" to it.active
                )
            }
        )

        // Serialized only to measure; an oversized report makes require throw
        // IllegalArgumentException, and nothing is truncated.
        val bytes = result.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_PAYLOAD_BYTES)
        return result
    }

    /**
     * Drops digits below the millisecond; Instant.toString then prints ISO-8601 in UTC, with a
     * fraction such as ".123" only when the milliseconds are non-zero.
     */
    private fun time(value: Instant) = value.truncatedTo(ChronoUnit.MILLIS).toString()

    /** Formats an epoch-millisecond stamp, or null if it is unset or later than the observation. */
    private fun encodeStamp(observation: Observation, value: Long): Any? {
        // Zero or negative means unset, and a stamp after the observation is dropped; with
        // observedAt at 5000 ms, the value 5000 is kept and 5001 becomes null.
        return if (value <= 0L || value > observation.observedAt.toEpochMilli()) {
            null
        } else {
            time(Instant.ofEpochMilli(value))
        }
    }

    /**
     * Kotlin null is mapped to JSONObject.NULL because org.json put with a null value removes the
     * key instead of writing JSON null.
     */
    private fun json(vararg values: Pair<String, Any?>) = JSONObject().apply {
        values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
    }
}
