/*
 * Parses one relay log line into a report key and a map of named counts, and returns null for any
 * line it does not recognise. Routing lines must match the regex as a whole. Ingress and UDP relay
 * lines are instead scanned for known counter names, each followed by a number.
 */
package com.lansaza.android

object RelaySummary {
    private val prefixes = mapOf(
        "tun ingress " to "gateway.relay_ingress",
        "udp relay " to "gateway.relay_udp"
    )
    private val counters = setOf(
        "dns",
        "undeliverable-dns",
        "relayed",
        "tcp",
        "echo",
        "unsupported",
        "fragmented",
        "fragments-overlapping",
        "fragments-expired",
        "fragments-unreported",
        "fragments-stalled",
        "extended",
        "extension-headers",
        "chain-refused",
        "unparseable",
        "reserved",
        "unroutable",
        "malformed",
        "unadmitted",
        "sent",
        "queued",
        "unqueued",
        "denied",
        "expired",
        "too-big",
        "blocked",
        "unreachable",
        "send-failed",
        "reported",
        "unreported",
        "df-failed",
        "open-failed",
        "unpermitted",
        "translated",
        "untranslated",
        "ambiguous",
        "untracked",
        "implausible",
        "stale",
        "swept",
        "unavailable"
    )
    private val routing = Regex(
        """^lansaza routing (?:up ([0-9]+) down ([0-9]+) ru ([0-9]+) downloads ([0-9]+) service ([0-9]+)|failed ([0-9]+) busy ([0-9]+))$"""
    )
    /**
     * Names the seven regex groups in order: the first five belong to the "up" branch and the last
     * two to the "failed" branch.
     */
    private val routingKeys = listOf("up", "down", "ru", "downloads", "service", "failed", "busy")

    fun parse(line: String): Pair<String, Map<String, Long>>? {
        if (line.length > 4 * 1024) return null
        if (line.startsWith("lansaza routing ")) return routing.matchEntire(line)?.let { match ->
            var index = 0
            // Only one branch can match, so the other branch's groups are empty and skipped. A
            // number too big for Long makes the whole parse return null, and a routing line that
            // fails the regex also returns null.
            val routingFacts = match.groupValues.drop(1).mapNotNull { value ->
                val key = routingKeys[index++]
                if (value.isEmpty()) null else key to (value.toLongOrNull() ?: return null)
            }.toMap()
            "gateway.relay_routing" to routingFacts
        }
        val prefix = prefixes.keys.firstOrNull { line.startsWith(it) } ?: return null
        // A name counts only if it is lowercase letters and hyphens, followed by a number that
        // ends at a space or the end of the line. Unknown names and overflowing numbers are
        // dropped, and hyphens become underscores, so "send-failed 3" gives send_failed=3.
        val matches = Regex("""([a-z-]+) ([0-9]+)(?= |$)""").findAll(line.substring(prefix.length))
        val values = matches
            .mapNotNull { match ->
                if (match.groupValues[1] !in counters) return@mapNotNull null
                val value = match.groupValues[2].toLongOrNull() ?: return@mapNotNull null
                match.groupValues[1].replace('-', '_') to value
            }
            .toMap()
        // A line with no recognised counter returns null.
        return values.takeIf { it.isNotEmpty() }?.let { checkNotNull(prefixes[prefix]) to it }
    }
}
