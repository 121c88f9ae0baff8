// Stands in for the maker's backend (AppEndpoint.origin): the app's account, VPN, support and update
// endpoints, written from the app's calls. It keeps what it is sent in memory and answers from that.
package com.lansaza.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 3273, private val uploadsPerMinute: Int = 30) {
    class Account(val id: String, val email: String) {
        /** Billing is not stood in for: only a test sets this, to make the account paid until then. */
        @Volatile var paidUntil: Instant? = null
    }

    class Grant(val token: String, val poll: String, val expires: Instant) {
        var state = "waiting"
        var accountId: String? = null
        var session: String? = null
    }

    class Session(val token: String, val accountId: String, val expires: Instant)

    class Device(val id: String, val accountId: String, val publicKey: String, val region: String, val address: String) {
        var registrationSeq = 0L
    }

    class Release(val versionName: String, val versionCode: Long, val bytes: ByteArray)

    private class Reply(val status: Int, val body: JSONObject? = null)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    val accounts = ConcurrentHashMap<String, Account>()
    val grants = ConcurrentHashMap<String, Grant>()
    val sessions = ConcurrentHashMap<String, Session>()
    val devices = ConcurrentHashMap<String, Device>()
    val reports = ConcurrentHashMap<String, Pair<Long, JSONObject>>()
    val journals = ConcurrentHashMap<String, JSONObject>()
    val diagnostics = CopyOnWriteArrayList<JSONObject>()
    @Volatile var release: Release? = null

    private val random = SecureRandom()
    private val uploads = HashMap<String, ArrayDeque<Long>>()
    private val serverPrivateKey = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(random, it) }
    private val serverPublicKey = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(serverPrivateKey, 0, it, 0) }
    private val headerProtectionKey = ByteArray(32).also(random::nextBytes)
    private val parameters = awgParameters()

    init {
        http.createContext("/") { exchange ->
            try {
                runCatching { route(exchange) }.onFailure { runCatching { send(exchange, failure(500, "server_error")) } }
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val update = release
        when {
            path.startsWith("/api/app/") && post -> send(exchange, api(path.removePrefix("/api/app/"), exchange))
            path == "/cabinet/qr" && exchange.requestMethod == "GET" -> page(exchange, 200, APPROVAL_PAGE)
            path == "/cabinet/qr/approve" && post -> approve(exchange)
            update == null || exchange.requestMethod != "GET" -> send(exchange, failure(404, "not_found"))
            path == "/downloads/android/beta/update.json" -> {
                val digest = MessageDigest.getInstance("SHA-256").digest(update.bytes).joinToString("") { "%02x".format(it) }
                send(exchange, Reply(200, JSONObject().put("versionName", update.versionName).put("versionCode", update.versionCode)
                    .put("sha256", digest).put("size", update.bytes.size.toLong())))
            }
            path == "/downloads/android/beta/app-${update.versionName}-arm64.apk" -> {
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, update.bytes.size.toLong())
                exchange.responseBody.write(update.bytes)
            }
            else -> send(exchange, failure(404, "not_found"))
        }
    }

    private fun api(path: String, exchange: HttpExchange): Reply {
        val raw = exchange.requestBody.readBytes()
        // A body that is no JSON object is read as an empty one, which every endpoint that needs fields refuses.
        val body = runCatching { JSONObject(raw.decodeToString()) }.getOrDefault(JSONObject())
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = bearer?.let(sessions::get)?.takeIf { it.expires > Instant.now() }
        if (path.startsWith("auth/") && path !in setOf("auth/account", "auth/revoke")) return auth(path, body)
        if (session == null) return failure(401, "invalid_token")
        val account = accounts.getValue(session.accountId)
        return when (path) {
            "auth/account" -> Reply(200, JSONObject().put("account", account(account)))
            "auth/revoke" -> Reply(200, JSONObject().also { sessions.remove(session.token) })
            "vpn/register" -> register(account, body)
            "vpn/profile" -> profile(account, body)
            "support/report" -> {
                val id = body.optString("requestId")
                if (id.isEmpty() || body.optJSONArray("events") == null) return failure(400, "invalid_request")
                val ticket = reports.compute("${account.id}/$id") { _, old -> old ?: ((reports.size + 1).toLong() to body) }!!.first
                Reply(200, JSONObject().put("ticketNumber", ticket))
            }
            "vpn/connection-journal" -> upload(account, raw, 24_576) {
                val id = body.optString("attemptId")
                if (id.isEmpty() || body.optJSONArray("events") == null) return@upload false
                journals[id] = body
                true
            }
            "vpn/diagnostics" -> upload(account, raw, 8_192) {
                val device = devices[body.optString("deviceId")]
                if (body.optString("format") != "lansaza-app-diagnostics-v1" || device?.accountId != account.id) return@upload false
                diagnostics += body
                true
            }
            else -> failure(404, "not_found")
        }
    }

    private fun auth(path: String, body: JSONObject): Reply {
        val now = Instant.now()
        if (path == "auth/start") {
            if (body.optString("scope") != SCOPE || body.optString("clientId").isEmpty()) return failure(400, "invalid_request")
            val grant = Grant("app_" + hex(16), hex(32), now.plusSeconds(180))
            grants[grant.poll] = grant
            return Reply(200, JSONObject().put("token", grant.token).put("poll", grant.poll)
                .put("verificationUrl", "$origin/cabinet/qr#${grant.token}").put("expiresAt", grant.expires.toString()).put("interval", 2))
        }
        val grant = grants[body.optString("poll")] ?: return failure(404, "not_found")
        return when (path) {
            "auth/cancel" -> {
                grants.remove(grant.poll)
                grant.session?.let(sessions::remove)
                Reply(200, JSONObject())
            }
            "auth/poll" -> when {
                grant.session != null -> failure(404, "not_found")
                grant.state == "denied" -> Reply(200, JSONObject().put("state", "denied"))
                grant.expires <= now -> Reply(200, JSONObject().put("state", "expired"))
                grant.state != "approved" -> Reply(200, JSONObject().put("state", grant.state))
                else -> {
                    val account = accounts.getValue(grant.accountId!!)
                    val session = Session("app_" + hex(16), account.id, now.plusSeconds(SESSION_SECONDS))
                    sessions[session.token] = session
                    grant.session = session.token
                    Reply(200, JSONObject().put("state", "approved").put("tokenType", "Bearer").put("scope", SCOPE)
                        .put("accessToken", session.token).put("expiresAt", session.expires.toString()).put("account", account(account)))
                }
            }
            else -> failure(404, "not_found")
        }
    }

    private fun register(account: Account, body: JSONObject): Reply {
        val id = body.optString("deviceId")
        val key = body.optString("publicKey")
        val region = body.optString("region")
        if (!Regex("[A-Za-z0-9_-]{8,64}").matches(id) || !validKey(key) || region !in setOf("eu", "asia") ||
            body.opt("registrationSeq") !is Number) return failure(400, "invalid_request")
        // The stand-in runs one game server, in Europe.
        if (region != "eu") return failure(409, "region_unavailable")
        paidFailure(account)?.let { return it }
        val existing = devices[id]
        if (existing != null && (existing.accountId != account.id || existing.publicKey != key)) return failure(409, "device_conflict")
        val device = existing ?: Device(id, account.id, key, region, address(devices.size + 2)).also { devices[id] = it }
        device.registrationSeq = maxOf(device.registrationSeq, body.getLong("registrationSeq"))
        return Reply(202, JSONObject().put("state", "pending").put("device_id", id).put("region", device.region))
    }

    private fun profile(account: Account, body: JSONObject): Reply {
        val device = devices[body.optString("deviceId")] ?: return failure(404, "not_found")
        if (device.accountId != account.id) return failure(409, "device_conflict")
        paidFailure(account)?.let { return it }
        val server = JSONObject().put("id", "stand-in-eu-1").put("region", device.region).put("endpoint", ENDPOINT)
            .put("server_public_key", base64(serverPublicKey)).put("header_protection_key", base64(headerProtectionKey))
            .put("mtu", 1280).put("dns", JSONArray().put("1.1.1.1")).put("parameters", parameters)
        return Reply(200, JSONObject().put("state", "ready").put("device_id", device.id).put("address", device.address)
            .put("valid_until", Instant.now().plusSeconds(90).toString()).put("server", server))
    }

    private fun paidFailure(account: Account): Reply? {
        val paid = account.paidUntil ?: return failure(403, "access_required")
        return if (paid <= Instant.now()) failure(403, "access_expired") else null
    }

    /** An upload is throttled past uploadsPerMinute per account, refused when too large, and kept when [keep] accepts it. */
    private fun upload(account: Account, raw: ByteArray, limit: Int, keep: () -> Boolean): Reply {
        val now = System.currentTimeMillis()
        val recent = synchronized(uploads) { uploads.getOrPut(account.id) { ArrayDeque() } }
        synchronized(recent) {
            while (recent.isNotEmpty() && now - recent.first() >= 60_000) recent.removeFirst()
            if (recent.size >= uploadsPerMinute) {
                return Reply(429, JSONObject().put("retry_after", ((recent.first() + 60_000 - now) / 1_000 + 1).toInt()))
            }
            recent.addLast(now)
        }
        if (raw.size > limit) return failure(413, "payload_too_large")
        return if (keep()) Reply(204) else failure(400, "invalid_request")
    }

    private fun approve(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val grant = grants.values.firstOrNull { it.token == form["token"] }
        val email = form["email"].orEmpty().trim()
        when {
            grant == null || grant.expires <= Instant.now() || grant.state != "waiting" ->
                page(exchange, 404, "<p>Ссылка для входа устарела. Начни вход в приложении заново.</p>")
            form["action"] == "deny" -> {
                grant.state = "denied"
                page(exchange, 200, "<p>Вход отклонен.</p>")
            }
            !Regex("[^@\\s]{1,128}@[^@\\s]{1,127}").matches(email) -> page(exchange, 400, "<p>Укажи адрес почты.</p>")
            else -> {
                val account = accounts.values.firstOrNull { it.email == email }
                    ?: Account("acc_" + hex(8), email).also { accounts[it.id] = it }
                grant.accountId = account.id
                grant.state = "approved"
                page(exchange, 200, "<p>Вход подтвержден. Вернись в приложение.</p>")
            }
        }
    }

    private fun account(account: Account): JSONObject {
        val paid = account.paidUntil
        val subscription = JSONObject().put("service", "awg")
        if (paid == null) subscription.put("state", "inactive") else subscription.put("state", "active").put("expiresAt", paid.toString())
        return JSONObject().put("id", account.id).put("email", account.email).put("subscription", subscription)
    }

    /** AmneziaWG obfuscation values, chosen at random once per server as a real one would. */
    private fun awgParameters(): JSONObject {
        val jmin = 40 + random.nextInt(30)
        val s1 = 15 + random.nextInt(40)
        val headers = generateSequence { 5L + random.nextInt(Int.MAX_VALUE - 5) }.distinct().take(4).toList()
        return JSONObject().put("Jc", (3 + random.nextInt(6)).toString()).put("Jmin", jmin.toString())
            .put("Jmax", (jmin + 20 + random.nextInt(200)).toString()).put("S1", s1.toString())
            .put("S2", (s1 + 57 + random.nextInt(40)).toString()).put("S3", (12 + random.nextInt(40)).toString())
            .put("S4", (12 + random.nextInt(20)).toString())
            .apply { headers.forEachIndexed { i, value -> put("H${i + 1}", value.toString()) } }
    }

    private fun address(n: Int) = "10.8.${n / 256}.${n % 256}"

    private fun validKey(value: String) = runCatching {
        val raw = Base64.getDecoder().decode(value)
        raw.size == 32 && raw.any { it.toInt() != 0 } && base64(raw) == value
    }.getOrDefault(false)

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun failure(status: Int, code: String) = Reply(status, JSONObject().put("code", code))

    private fun send(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.body?.toString()?.toByteArray() ?: return exchange.sendResponseHeaders(reply.status, -1)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun page(exchange: HttpExchange, status: Int, html: String) {
        val bytes = "<!doctype html><html lang=\"ru\"><meta charset=\"utf-8\"><title>Вход</title><body>$html</body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val SCOPE = "account:read vpn:connect"
        const val ENDPOINT = "203.0.113.1:51820"
        const val SESSION_SECONDS = 30L * 24 * 3600

        fun start(port: Int = 3273) = StandInServer(port).start()

        // The token travels in the URL fragment, which only the page's script can read.
        private const val APPROVAL_PAGE = """<form method="post" action="/cabinet/qr/approve">
<p>Подтверди вход в приложение.</p>
<input type="hidden" name="token" id="token">
<input type="email" name="email" placeholder="Почта" required>
<button name="action" value="approve">Подтвердить</button>
<button name="action" value="deny" formnovalidate>Отклонить</button>
</form>
<script>document.getElementById("token").value = location.hash.slice(1)</script>"""
    }
}

/** Arguments: [port] [update file, its versionName, its versionCode]. */
fun main(args: Array<String>) {
    val server = StandInServer.start(args.getOrNull(0)?.toInt() ?: 3273)
    if (args.size >= 4) server.release = StandInServer.Release(args[2], args[3].toLong(), File(args[1]).readBytes())
    println("Stand-in backend on ${server.origin}")
}
