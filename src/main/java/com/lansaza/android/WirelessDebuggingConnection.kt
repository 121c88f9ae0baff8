/*
 * Opens a wireless-debugging connection through three injected callbacks: a setting check, a port
 * finder and a connector. open tries the saved port first. When recovery is allowed and the
 * failure is retryable, it checks the setting again, asks for a new port and tries that port once.
 * connectPort turns connector exceptions into WirelessDebuggingFailure with a reason. It rethrows
 * interrupts, cancellations and unclassified errors as they are.
 */
package com.lansaza.android

import io.github.muntashirakon.adb.AdbAuthenticationFailedException
import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

internal class WirelessDebuggingConnection(
    // Null means the setting could not be read; only false stops the connection.
    private val isEnabled: () -> Boolean?,
    private val discoverPort: (previous: Int) -> Int?,
    private val connect: (port: Int) -> Unit,
) {
    /**
     * Returns the port that connected. Example: 5555 fails with PORT_UNAVAILABLE and discovery
     * yields 37000, so 37000 is tried and returned. If discovery yields null, 0, 70000 or 5555,
     * the first failure is rethrown. PAIRING_REQUIRED never triggers discovery, and a failure on
     * the retried port propagates.
     */
    fun open(savedPort: Int, recoverPort: Boolean): Int {
        if (isEnabled() == false) {
            throw WirelessDebuggingFailure(WirelessDebuggingReason.DISABLED)
        }

        try {
            connectPort(savedPort)
            return savedPort
        } catch (failure: WirelessDebuggingFailure) {
            if (!recoverPort || failure.reason !in retryableReasons) {
                throw failure
            }

            if (isEnabled() == false) {
                throw WirelessDebuggingFailure(WirelessDebuggingReason.DISABLED, failure)
            }
            // Retry once on a newly discovered port; otherwise report the original failure.
            val discoveredPort = discoverPort(savedPort)
                ?.takeIf { port -> port in 1..65535 && port != savedPort }
                ?: throw failure
            connectPort(discoveredPort)
            return discoveredPort
        }
    }

    private fun connectPort(port: Int) {
        try {
            connect(port)
        } catch (error: Exception) {
            // Follows at most 8 links of the cause chain and stops at a null cause or a
            // self-referencing one, so a cyclic chain cannot loop forever.
            val causes = generateSequence<Throwable>(error) { current ->
                current.cause?.takeUnless { cause -> cause === current }
            }.take(8).toList()

            causes.filterIsInstance<InterruptedException>().firstOrNull()?.let { throw it }
            causes.filterIsInstance<CancellationException>().firstOrNull()?.let { throw it }

            // Order sets priority: pairing or authentication beats connect or timeout. TLS
            // failures and non-IO errors escape unwrapped, so open never retries them.
            val reason = when {
                causes.any { cause ->
                    cause is AdbPairingRequiredException || cause is AdbAuthenticationFailedException
                } -> WirelessDebuggingReason.PAIRING_REQUIRED

                causes.any { cause ->
                    cause is ConnectException || cause is SocketTimeoutException
                } -> WirelessDebuggingReason.PORT_UNAVAILABLE

                error is IOException && causes.none { cause -> cause is SSLException } ->
                    WirelessDebuggingReason.OTHER

                else -> throw error
            }
            throw WirelessDebuggingFailure(reason, error)
        }
    }

    private companion object {
        val retryableReasons = setOf(
            WirelessDebuggingReason.PORT_UNAVAILABLE,
            WirelessDebuggingReason.OTHER,
        )
    }
}
