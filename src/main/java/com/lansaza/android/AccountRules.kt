/*
 * Holds validation predicates for account tokens, login grants, device ids, keys, IPv4 addresses
 * and tunnel parameters, each answering false or null instead of throwing. The IP checks build on
 * each other: ipv4 parses to a number, privateIp and publicIp test its high bits, and profileDnsIp
 * narrows publicIp further.
 */
package com.lansaza.android

import java.time.Instant
import java.util.Base64

object AccountRules {
    const val CLIENT = "lansaza-android"
    const val SCOPE = "account:read vpn:connect"

    fun token(value: String): Boolean = Regex("app_[0-9a-f]{32}").matches(value)
    /**
     * Accepts a grant only if the url embeds this same token after the fixed path, the expiry is
     * after now but at most 195 seconds ahead, and the interval is exactly 2.
     */
    fun grant(token: String, poll: String, url: String, expiry: Instant, interval: Int, now: Instant = Instant.now()): Boolean =
        Regex("app_[0-9a-f]{32}").matches(token) && Regex("[0-9a-f]{64}").matches(poll) && url == "${AppEndpoint.origin}/cabinet/qr#$token" && expiry.isAfter(now) && expiry <= now.plusSeconds(195) && interval == 2
    fun device(value: String): Boolean = Regex("[A-Za-z0-9_-]{8,64}").matches(value)
    /**
     * Requires exactly 32 decoded bytes, not all zero, and a re-encoding identical to the input,
     * which rejects non-canonical Base64; decoder exceptions become false.
     */
    fun key(value: String): Boolean =
        runCatching { val raw = Base64.getDecoder().decode(value); raw.size == 32 && raw.any { it.toInt() != 0 } && Base64.getEncoder().encodeToString(raw) == value }.getOrDefault(false)
    fun ipv4(value: String): Long? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        return parts.fold(0L) { result, part ->
            if (!Regex("0|[1-9][0-9]{0,2}").matches(part) || (part.toIntOrNull() ?: 256) > 255) return null
            (result shl 8) or part.toLong()
        }
    }

    fun privateIp(value: String): Boolean {
        val ip = ipv4(value) ?: return false
        return ip ushr 24 == 10L || ip ushr 20 == 0xac1L || ip ushr 16 == 0xc0a8L
    }

    fun publicIp(value: String): Boolean {
        val ip = ipv4(value) ?: return false
        // Compares prefixes by shifting off low bits; the final test keeps only first octets below
        // 224.
        return !privateIp(value) && ip ushr 24 != 0L && ip ushr 24 != 127L && ip ushr 16 != 0xa9feL && ip ushr 22 != 401L && ip ushr 24 < 224
    }

    fun profileDnsIp(value: String): Boolean {
        if (!publicIp(value)) return false
        // Cannot throw here because publicIp has already parsed the same string.
        val ip = checkNotNull(ipv4(value))
        return ip ushr 17 != 25353L && ip ushr 8 !in setOf(12582912L, 12582914L, 12989284L, 13303921L)
    }

    /**
     * Accepts one number or, when ranges is true, lo-hi; a single number counts as both ends, so 5
     * passes as 5-5 while 7-3 fails because first exceeds last.
     */
    private fun range(value: String, max: Long, min: Long = 0, ranges: Boolean = true): Boolean {
        if (!Regex(if (ranges) "[0-9]{1,10}(-[0-9]{1,10})?" else "[0-9]{1,10}").matches(value)) return false
        val numbers = value.split('-').map { it.toLongOrNull() ?: return false }
        return min <= numbers.first() && numbers.first() <= numbers.last() && numbers.last() <= max
    }

    fun parameter(name: String, value: String): Boolean {
        // Values over 1024 characters and any name not listed below return false.
        if (value.length > 1024) return false
        return when {
            name in setOf("RandomTrailers", "DisableCookies") -> value in setOf("", "off")
            Regex("H[1-4]").matches(name) -> range(value, UInt.MAX_VALUE.toLong())
            Regex("S[1-4]").matches(name) -> range(value, 65_535, 12, ranges = false)
            // Allows empty or a run of tags: <b 0x...> with whole hex bytes, <c>, <t>, or <r>,
            // <rc>, <rd> followed by up to four digits.
            Regex("I[1-5]").matches(name) -> value.isEmpty() || Regex("(<b 0x([0-9A-Fa-f]{2})+>|<[ct]>|<r[cd]? [0-9]{1,4}>)+").matches(value)
            name == "Jc" -> range(value, 128, ranges = false)
            name in setOf("Jmin", "Jmax") -> range(value, 65_535, ranges = false)
            name == "ContentPaddingAddition" -> range(value, 65_535)
            name in setOf("RekeyAfterTime", "RekeyTimeout", "RejectAfterTime", "KeepaliveTimeout", "MaxHandshakeAttempts") -> range(value, 65_535, 1)
            else -> false
        }
    }
}
