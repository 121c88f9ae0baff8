/*
 * Sends one JSON POST to a fixed set of account, VPN and support paths and returns the status with
 * the parsed JSON body. A single 15-second deadline is enforced two ways: a daemon timer
 * disconnects whatever connection sits in the shared reference, and each step re-checks the time
 * left and caps its timeouts to it. The local endpoint gets a direct connection with no proxy;
 * otherwise connectFirstPartyHttps opens it through diagnostics. Every failure except cancellation
 * is classified and logged under the current phase, then rethrown.
 */
package com.lansaza.android

import java.io.IOException
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

class AccountApi(private val diagnostics: Diagnostics, private val reportId: String? = null) : AccountTransport {
    override suspend fun post(path: String, body: JSONObject, bearer: String?): AccountResponse = runInterruptible(Dispatchers.IO) {
        // Any path outside this list fails with IllegalArgumentException before a connection is
        // opened.
        require(
            path in setOf(
                "auth/start",
                "auth/poll",
                "auth/cancel",
                "auth/account",
                "auth/revoke",
                "vpn/register",
                "vpn/profile",
                "support/report",
            )
        )
        require(bearer == null || AccountRules.token(bearer))
        // Requires that no process-wide cookie handler is installed, so HttpURLConnection has none
        // to consult for these requests.
        check(CookieHandler.getDefault() == null)
        val url = AppEndpoint.url(path)
        val payload = body.toString().toByteArray()
        val trace = "account.http.${path.replace('/', '.')}"
        var phase = "connect"
        var statusKnown = false
        // Holds the open connection so both the watchdog and the finally block can disconnect it.
        val active = AtomicReference<HttpURLConnection?>()
        val watchdog = Timer("account-http-deadline", true)
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DeadlineMillis)
        try {
            // Drops the active connection once the overall deadline has passed.
            watchdog.schedule(object : TimerTask() {
                override fun run() {
                    active.get()?.disconnect()
                }
            }, DeadlineMillis)
            // Throws SocketTimeoutException once the deadline passes, which classify reports as a
            // timeout; under one millisecond left truncates to 0 and also throws.
            fun remainingMillis(): Int =
                TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()).takeIf { it > 0L }?.toInt()
                    ?: throw SocketTimeoutException("Account request deadline")
            fun configure(connection: HttpURLConnection) {
                val remaining = remainingMillis()
                connection.instanceFollowRedirects = false
                // Keeps a positive existing connect timeout or uses 5000, capped by time left;
                // with 3000 ms left it becomes 3000.
                connection.connectTimeout = minOf(connection.connectTimeout.takeIf { it > 0 } ?: 5000, remaining)
                connection.readTimeout = minOf(6000, remaining)
                connection.useCaches = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
                // Not on the local branch: the JVM's HttpURLConnection drops a streamed request's
                // 401 body, which the account calls read. Buffered, it still sends Content-Length.
                if (!AppEndpoint.local) connection.setFixedLengthStreamingMode(payload.size)
            }
            val connection = if (AppEndpoint.local) {
                (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).also { connection ->
                    active.set(connection)
                    configure(connection)
                    connection.connect()
                }
            } else {
                // The open callback checks the deadline before opening and records the connection
                // for the watchdog.
                connectFirstPartyHttps(
                    open = {
                        remainingMillis()
                        diagnostics.openAppHttps(url).also(active::set)
                    },
                    configure = ::configure,
                )
            }
            // Re-checks the deadline after connecting, before the body is written.
            remainingMillis()
            phase = "request"
            connection.outputStream.use { it.write(payload) }
            phase = "headers"
            val status = connection.responseCode
            // From here an IOException means the error body was not fully read.
            statusKnown = status >= 400
            diagnostics.event("$trace.headers", "received", mapOf("status" to status.toLong()), reportId = reportId)
            // A redirect status fails with IllegalStateException, which classify reports as
            // RESPONSE.
            check(status !in MIN_REDIRECT..MAX_REDIRECT)
            phase = "body"
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // One extra byte is read so that oversized bodies can be detected.
            val bytes = (stream ?: throw IOException("Missing HTTP response body")).use { it.readNBytes(MaxBodyBytes + 1) }
                ?: throw IOException("Missing HTTP response body")
            // A body of 32769 bytes or more fails here.
            check(bytes.size <= MaxBodyBytes)
            phase = "decode"
            AccountResponse(status, JSONObject(bytes.decodeToString()))
        } catch (error: CancellationException) {
            // Cancellation is rethrown without being classified or logged.
            throw error
        } catch (error: Exception) {
            val failure = AccountHttpFailure.classify(error)
            diagnostics.event("$trace.$phase", failure.code, reportId = reportId)
            if (statusKnown && error is IOException) throw AccountHttpResponseReadFailure(error)
            throw error
        } finally {
            watchdog.cancel()
            // getAndSet clears the reference while disconnecting the last connection.
            active.getAndSet(null)?.disconnect()
        }
    }

    private companion object {
        const val DeadlineMillis = 15_000L
        const val MIN_REDIRECT = 300
        const val MAX_REDIRECT = 399
        const val MaxBodyBytes = 32 * 1024
    }
}
