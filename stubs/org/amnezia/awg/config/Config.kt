// Stands in for AmneziaWG's org.amnezia.awg.config (Config, Interface, Peer, BadConfigException),
// which no registry serves. It really parses wg-quick style text: one [Interface] with PrivateKey,
// Address, DNS, ListenPort, MTU and any further name = value pairs (the AmneziaWG parameters such
// as Jc, Jmin, Jmax, S1-S4 and H1-H4), then [Peer] sections with PublicKey, PresharedKey,
// AllowedIPs, Endpoint and PersistentKeepalive. Malformed text throws BadConfigException.
package org.amnezia.awg.config

import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

class BadConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)

class Config private constructor(val `interface`: Interface, val peers: List<Peer>) {
    /** The same as `interface`, for Kotlin callers that prefer no backticks. */
    val interfaze: Interface
        get() = `interface`

    fun toAwgQuickString(): String =
        "[Interface]\n" + `interface`.toAwgQuickString() + peers.joinToString("") { "[Peer]\n" + it.toAwgQuickString() }

    /** The settings in the UAPI "set" form that awgTurnOn takes; parameter names are lowercased. */
    fun toAwgUserspaceString(): String =
        `interface`.toAwgUserspaceString() + "replace_peers=true\n" + peers.joinToString("") { it.toAwgUserspaceString() }

    companion object {
        @JvmStatic
        @Throws(IOException::class, BadConfigException::class)
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableList<Pair<String, String>>>>()
            stream.bufferedReader(Charsets.UTF_8).readLines().forEachIndexed { index, raw ->
                val line = raw.substringBefore('#').trim()
                when {
                    line.isEmpty() -> {}
                    line.startsWith("[") -> sections += line.lowercase() to mutableListOf()
                    '=' !in line || sections.isEmpty() -> throw BadConfigException("Unexpected line ${index + 1}")
                    else -> sections.last().second += line.substringBefore('=').trim() to line.substringAfter('=').trim()
                }
            }
            sections.firstOrNull { it.first != "[interface]" && it.first != "[peer]" }
                ?.let { throw BadConfigException("Unknown section ${it.first}") }
            val interfaces = sections.filter { it.first == "[interface]" }
            if (interfaces.size != 1) throw BadConfigException("Expected one [Interface] section")
            return try {
                Config(Interface(interfaces[0].second), sections.filter { it.first == "[peer]" }.map { Peer(it.second) })
            } catch (failure: IllegalArgumentException) {
                throw BadConfigException(failure.message ?: "Bad value", failure)
            }
        }
    }
}

class Interface internal constructor(attributes: List<Pair<String, String>>) {
    val keyPair = KeyPair(Key.fromBase64(requireNotNull(attributes.last("PrivateKey")) { "PrivateKey missing" }))
    val privateKey: Key
        get() = keyPair.privateKey
    /** CIDR strings; an address given without a prefix gets /32 or /128. */
    val addresses: List<String> = attributes.values("Address").map(::cidr)
    val dnsServers: List<InetAddress> = attributes.values("DNS").map(::ip)
    val listenPort: Int? = attributes.last("ListenPort")?.toInt()?.also { require(it in 0..65535) { "Bad ListenPort" } }
    val mtu: Int? = attributes.last("MTU")?.toInt()?.also { require(it > 0) { "Bad MTU" } }
    /** Every other attribute, in the order written: the AmneziaWG parameters. */
    val parameters: Map<String, String> = attributes
        .filter { (name, _) -> standard.none { it.equals(name, ignoreCase = true) } }
        .onEach { (name, _) -> require(Regex("[A-Za-z][A-Za-z0-9_]*").matches(name)) { "Bad attribute name: $name" } }
        .toMap()

    internal fun toAwgQuickString(): String = buildString {
        append("PrivateKey = ${privateKey.toBase64()}\n")
        if (addresses.isNotEmpty()) append("Address = ${addresses.joinToString(", ")}\n")
        if (dnsServers.isNotEmpty()) append("DNS = ${dnsServers.joinToString(", ") { it.hostAddress }}\n")
        listenPort?.let { append("ListenPort = $it\n") }
        mtu?.let { append("MTU = $it\n") }
        parameters.forEach { (name, value) -> append("$name = $value\n") }
    }

    internal fun toAwgUserspaceString(): String = buildString {
        append("private_key=${privateKey.toHex()}\n")
        listenPort?.let { append("listen_port=$it\n") }
        parameters.forEach { (name, value) -> append("${name.lowercase()}=$value\n") }
    }

    private companion object {
        val standard = listOf("PrivateKey", "Address", "DNS", "ListenPort", "MTU")
    }
}

class Peer internal constructor(attributes: List<Pair<String, String>>) {
    val publicKey: Key = Key.fromBase64(requireNotNull(attributes.last("PublicKey")) { "PublicKey missing" })
    val presharedKey: Key? = attributes.last("PresharedKey")?.let(Key::fromBase64)
    /** CIDR strings, as for Interface.addresses. */
    val allowedIps: List<String> = attributes.values("AllowedIPs").map(::cidr)
    /** host:port, with an IPv6 host in brackets. */
    val endpoint: String? = attributes.last("Endpoint")?.also {
        val port = Regex("(\\[[0-9A-Fa-f:.]+]|[^:\\[\\]]+):([0-9]{1,5})").matchEntire(it)?.groupValues?.get(2)
        require(port != null && port.toInt() in 1..65535) { "Bad Endpoint: $it" }
    }
    val persistentKeepalive: Int? = attributes.last("PersistentKeepalive")?.toInt()?.also { require(it in 0..65535) }

    init {
        attributes.firstOrNull { (name, _) -> known.none { it.equals(name, ignoreCase = true) } }
            ?.let { throw IllegalArgumentException("Unknown [Peer] attribute: ${it.first}") }
    }

    internal fun toAwgQuickString(): String = buildString {
        append("PublicKey = ${publicKey.toBase64()}\n")
        presharedKey?.let { append("PresharedKey = ${it.toBase64()}\n") }
        if (allowedIps.isNotEmpty()) append("AllowedIPs = ${allowedIps.joinToString(", ")}\n")
        endpoint?.let { append("Endpoint = $it\n") }
        persistentKeepalive?.let { append("PersistentKeepalive = $it\n") }
    }

    internal fun toAwgUserspaceString(): String = buildString {
        append("public_key=${publicKey.toHex()}\n")
        presharedKey?.let { append("preshared_key=${it.toHex()}\n") }
        endpoint?.let { append("endpoint=$it\n") }
        persistentKeepalive?.let { append("persistent_keepalive_interval=$it\n") }
        append("replace_allowed_ips=true\n")
        allowedIps.forEach { append("allowed_ip=$it\n") }
    }

    private companion object {
        val known = listOf("PublicKey", "PresharedKey", "AllowedIPs", "Endpoint", "PersistentKeepalive")
    }
}

// The value of the last occurrence of a single-valued attribute.
private fun List<Pair<String, String>>.last(name: String): String? =
    lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

// The comma-separated items of a list attribute, over all its occurrences.
private fun List<Pair<String, String>>.values(name: String): List<String> =
    filter { it.first.equals(name, ignoreCase = true) }
        .flatMap { it.second.split(',') }
        .map { it.trim() }
        .filter { it.isNotEmpty() }

// Only IP literals are accepted, so parsing never starts a DNS lookup.
private fun ip(text: String): InetAddress {
    require(
        if (':' in text) Regex("[0-9A-Fa-f:.]+").matches(text)
        else Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(text) && text.split('.').all { it.toInt() <= 255 },
    ) { "Not an IP address: $text" }
    return runCatching { InetAddress.getByName(text) }.getOrElse { throw IllegalArgumentException("Not an IP address: $text") }
}

private fun cidr(text: String): String {
    val address = ip(text.substringBefore('/'))
    val bits = if (address is Inet4Address) 32 else 128
    val prefix = if ('/' in text) text.substringAfter('/').toInt() else bits
    require(prefix in 0..bits) { "Bad prefix: $text" }
    return "${address.hostAddress}/$prefix"
}
