/*
 * Picks an uplink for first-party traffic and opens an HTTPS connection, retrying only timeouts.
 */
package com.lansaza.android

import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.HttpsURLConnection

/**
 * Keeps the receiver when it passes isUplink; otherwise falls back to tunnelUplink, which may be
 * null but must pass isUplink if present.
 */
internal fun <T> T?.firstPartyUplink(tunnelUplink: T?, isUplink: (T) -> Boolean): T? =
    if (this != null && isUplink(this)) this else {
        if (tunnelUplink != null && !isUplink(tunnelUplink)) throw IOException("Connection uplink is unavailable")
        tunnelUplink
    }

internal fun connectFirstPartyHttps(
    open: () -> HttpsURLConnection,
    maxAttempts: Int = 3,
    configure: (HttpsURLConnection) -> Unit,
): HttpsURLConnection {
    var attempt = 0
    while (!Thread.currentThread().isInterrupted) {
        val connection = open()
        try {
            // Set before configure, so configure can override it.
            connection.connectTimeout = 3_000
            configure(connection)
            connection.connect()
            // The caught exception disconnects this connection rather than returning it.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            return connection
        } catch (error: Exception) {
            connection.disconnect()
            // With maxAttempts 3, the third timeout is rethrown.
            if (error !is SocketTimeoutException || ++attempt >= maxAttempts) throw error
        }
    }
    throw InterruptedException()
}
