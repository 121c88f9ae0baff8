package com.lansaza.android

import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

/**
 * Posts support diagnostics over an HttpsURLConnection with caches disabled,
 * manual redirects, an end-to-end deadline and a fixed-length body. Requires
 * a valid bearer access token.
 */
class SupportHttpTransport(
    private val endpoint: URL = AppEndpoint.url("vpn/diagnostics"),
    private val maxBytes: Int = 8192,
    private val open: (URL) -> HttpsURLConnection = {
        /** Opens a fresh connection for every request. */
        it.openConnection() as HttpsURLConnection
    },
) : SupportUploadTransport {
    // Rejects the payload or token before any connection opens, and runs the blocking I/O on
    // Dispatchers.IO so that cancelling the coroutine interrupts it.
    override suspend fun post(payload: String, bearer: String): SupportUploadReply =
        runInterruptible(Dispatchers.IO) {
            val body = payload.toByteArray()
            require(body.size <= maxBytes && AccountRules.token(bearer))
            // HttpURLConnection reads and stores cookies through the default CookieHandler, so the
            // post refuses to run while one is installed.
            check(CookieHandler.getDefault() == null)
            val connection = try {
                if (
                    AppEndpoint.local &&
                    endpoint.toExternalForm() in listOf("vpn/connection-journal", "vpn/diagnostics")
                        .map { AppEndpoint.url(it).toExternalForm() }
                ) {
                    // Only the local connection-journal and diagnostics endpoints skip HTTPS and
                    // any proxy, with a 3-second connect timeout.
                    val local = endpoint.openConnection(Proxy.NO_PROXY)
                        as HttpURLConnection
                    // Configuration must come before connect(), because request properties and
                    // streaming mode cannot change afterwards.
                    configure(bearer, body, local)
                    local.connectTimeout = 3_000
                    local.connect()
                    local
                } else connectFirstPartyHttps(
                    { open(endpoint) },
                    5,
                    { configure(bearer, body, it) },
                )
            } catch (error: SocketTimeoutException) {
                // Only connect-phase timeouts become SupportConnectTimeout. Later timeouts
                // propagate unchanged.
                throw SupportConnectTimeout(error)
            }
            /** Disconnects the connection if the exchange takes longer than 15 seconds. */
            val deadline = Timer("support-http-deadline", true)
            // Disconnecting from the daemon timer thread unblocks a write or read that is stuck,
            // so the 15 seconds covers the whole exchange after connect.
            deadline.schedule(object : TimerTask() {
                override fun run() { connection.disconnect() }
            }, 15_000)
            try {
                // The body must be exactly body.size bytes to match the fixed-length mode.
                connection.outputStream.use { it.write(body) }
                when (val status = connection.responseCode) {
                    204 -> SupportUploadReply(status)
                    // Only a 429 reply reads a retry hint from the error body.
                    429 -> SupportUploadReply(status, retryAfter(connection))
                    else -> SupportUploadReply(status, null)
                }
            } finally {
                // Runs on success and failure, so the timer thread never outlives the request.
                deadline.cancel()
                connection.disconnect()
            }
        }

    private fun configure(
        bearer: String,
        body: ByteArray,
        connection: HttpURLConnection,
    ) {
        connection.instanceFollowRedirects = false
        connection.readTimeout = 6_000
        connection.useCaches = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        // Sends Content-Length instead of chunking.
        connection.setFixedLengthStreamingMode(body.size)
    }

    /**
     * Reads at most 1 KiB of the error body and returns its `retry_after`
     * value when it is a whole number of seconds in 1..86400. Any other
     * value, a missing body or a read or parse failure returns `null`.
     */
    private fun retryAfter(connection: HttpURLConnection): Int? =
        runCatching {
            // Asking for 1,025 bytes shows whether the body exceeds 1 KiB without reading all of
            // it.
            val body = connection.errorStream?.use { it.readNBytes(1_025) }
            if (body == null || body.size > 1_024) return@runCatching null
            (JSONObject(body.toString(Charsets.UTF_8)).get("retry_after") as? Number)
                ?.toDouble()
                ?.takeIf { it.isFinite() && it % 1.0 == 0.0 && it in 1.0..86_400.0 }
                ?.toInt()
        }.getOrNull()
}
