/*
 * Collects filtered diagnostic events in memory and turns them into a JSON request body. event()
 * drops stages without an allowed prefix, keeps only allowed fact keys with Int-range values, and
 * freezes the first failure with the success before it. It then fills 24 head slots before rolling
 * a 38-slot tail. body() emits the head, then any boundary events that fell out of both lists,
 * then the tail.
 */
package com.lansaza.android

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/// Bounded Android diagnostic evidence.
/// It keeps complete early events, the first failure with the last success before it, and a fixed-size rolling tail.
class SupportReport(val accountId: String, val id: String = UUID.randomUUID().toString()) {
    private data class Event(val at: Instant, val stage: String, val result: String, val facts: Map<String, Long>)
    private val head = ArrayList<Event>()
    private val tail = ArrayDeque<Event>()
    /**
     * Counts events evicted from the tail, including any boundary events that body() later puts
     * back.
     */
    private var omitted = 0
    private var lastSuccess: Event? = null
    private var firstFailure: Event? = null
    private var beforeFailure: Event? = null

    fun event(at: Instant, stage: String, result: String, facts: Map<String, Long>) {
        if (prefixes.none { stage.startsWith(it) }) return
        // Out-of-range facts are dropped: 3_000_000_000 is removed while 42 stays.
        val event = Event(at, stage, result, facts.filterKeys(safeFacts::contains).filterValues { it in Int.MIN_VALUE..Int.MAX_VALUE })
        // Once a failure is recorded, both markers freeze, so later successes never replace
        // beforeFailure.
        if (firstFailure == null) {
            when {
                result in failures -> { firstFailure = event; beforeFailure = lastSuccess }
                result == "complete" || result == "ready" -> lastSuccess = event
            }
        }
        if (head.size < 24) { head += event; return }
        // With the head full, the tail keeps the newest 38, so the 63rd event evicts the 25th.
        if (tail.size == 38) { tail.removeFirst(); omitted++ }
        tail.addLast(event)
    }

    fun body(version: String, build: Int): JSONObject? {
        if (head.isEmpty()) return null
        val array = JSONArray()
        // Every accepted event sits in head or tail until evicted, so a boundary event missing
        // from both was evicted and is restored here.
        val boundary = listOfNotNull(beforeFailure, firstFailure).filter { event -> event !in head && event !in tail }
        (head + boundary + tail).forEach { event ->
            array.put(JSONObject().put("at", event.at.toString()).put("stage", event.stage).put("result", event.result).apply {
                if (event.facts.isNotEmpty()) put("facts", JSONObject(event.facts))
            })
        }
        // Subtracting the restored boundary events leaves omitted counting only events absent from
        // the output.
        return JSONObject().put("requestId", id).put("platform", "android").put("version", version).put("build", build)
            .put("events", array).put("omitted", omitted - boundary.size)
    }

    private companion object {
        val prefixes = listOf("adb.", "broker.", "gateway.", "awg.", "account.http.vpn.", "account.http.auth.account")
        val failures = setOf("failed", "timeout", "socket_timeout", "io_failure", "connect_failure", "tls_failure", "permission_failure", "invalid_state", "lost", "unconfirmed", "cleanup_failed", "system_failure", "invalid_input", "unexpected_failure", "adb_debugging_off", "adb_port_unavailable", "adb_pairing_required")
        val safeFacts = setOf("stage", "failure", "code", "status", "hotspot_code", "udp_sends", "sta_ap", "test_network", "tethering")
    }
}
