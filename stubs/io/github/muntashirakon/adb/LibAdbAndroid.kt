// Stands in for libadb-android (package io.github.muntashirakon.adb), which no registry serves:
// only the members AdbBootstrap.kt and WirelessDebuggingConnection.kt use. Connecting and pairing
// really open a TCP connection to host:port, so a port where nothing listens fails as the real
// library does (ConnectException, or SocketTimeoutException after the timeout). This stand-in has
// no ADB or TLS stack, so a port that does answer is refused: connect fails as unauthorised and
// pairing fails with an IOException.
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.concurrent.TimeUnit

class AdbPairingRequiredException(message: String? = null) : Exception(message)

class AdbAuthenticationFailedException(message: String? = null) : Exception(message)

abstract class AdbStream : Closeable {
    abstract fun openInputStream(): InputStream
}

abstract class AbsAdbConnectionManager : Closeable {
    private var host = "127.0.0.1"
    private var timeoutMillis = 0L
    private var throwOnUnauthorised = false
    @Volatile private var socket: Socket? = null

    protected abstract fun getPrivateKey(): PrivateKey
    protected abstract fun getCertificate(): Certificate
    protected abstract fun getDeviceName(): String

    // The API level only picks protocol features, which this stand-in does not have.
    fun setApi(api: Int) {}

    fun setTimeout(timeout: Long, unit: TimeUnit) {
        timeoutMillis = unit.toMillis(timeout)
    }

    fun setHostAddress(host: String) {
        this.host = host
    }

    fun setThrowOnUnauthorised(throwOnUnauthorised: Boolean) {
        this.throwOnUnauthorised = throwOnUnauthorised
    }

    /** Something answered on the port, but it cannot be authenticated: throws or gives false. */
    fun connect(port: Int): Boolean {
        Socket().also { socket = it }.use { it.connect(InetSocketAddress(host, port), timeoutMillis.toInt()) }
        if (throwOnUnauthorised) throw AdbAuthenticationFailedException("ADB is not available in this stand-in")
        return false
    }

    /** No connection ever succeeds here, so there is nothing to open a stream on. */
    fun openStream(destination: String): AdbStream = throw IllegalStateException("Not connected to ADB")

    fun disconnect() {
        socket?.close()
    }

    override fun close() = disconnect()
}

class PairingConnectionCtx(
    private val host: String,
    private val port: Int,
    pswd: ByteArray,
    privateKey: PrivateKey,
    certificate: Certificate,
    deviceName: String,
) : Closeable {
    @Volatile private var socket: Socket? = null

    fun start() {
        Socket().also { socket = it }.use { it.connect(InetSocketAddress(host, port)) }
        throw IOException("ADB pairing is not available in this stand-in")
    }

    override fun close() {
        socket?.close()
    }
}
