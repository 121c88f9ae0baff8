/*
 * Sorts request errors into diagnostic codes and marks which ones are transient.
 */
package com.lansaza.android

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

enum class AccountHttpFailure(val code: String, val transient: Boolean = false) {
    TLS("tls_failure"),
    DNS("dns_failure", true),
    TIMEOUT("socket_timeout", true),
    SOCKET("socket_failure", true),
    EOF("unexpected_eof", true),
    IO("io_failure"),
    RESPONSE("invalid_response"),
    ;

    companion object {
        fun classify(error: Exception): AccountHttpFailure {
            // Collects the error and up to seven causes beneath it.
            val causes = generateSequence(error as Throwable) { it.cause }.take(8).toList()
            // Order decides ties: an SSLException anywhere in the chain wins over a timeout in the
            // same chain.
            return when {
                causes.any { it is SSLException } -> TLS
                causes.any { it is UnknownHostException } -> DNS
                causes.any { it is SocketTimeoutException } -> TIMEOUT
                causes.any { it is SocketException } -> SOCKET
                causes.any { it is EOFException } -> EOF
                // Unlike the cases above, this checks only the top-level error, not its causes.
                error is IOException -> IO
                else -> RESPONSE
            }
        }
    }
}
