/*
 * Runs helper programs as the shell user on the same device over wireless debugging. It pairs with
 * the local ADB daemon, connects to it, and starts a class from the app's own APK through
 * app_process. A stored RSA key and self-signed certificate identify the app to ADB for both
 * pairing and connecting. probe launches a broker and checks one JSON reply against a fresh nonce,
 * while launchGateway starts a detached gateway on a named socket and only drains its output.
 * Steps run through stage, which reports progress to onStage, and cancel sets a shared flag and
 * closes whatever session is live.
 */
package com.lansaza.android

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Build
import android.provider.Settings
import android.util.AtomicFile
import android.util.Base64

import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbStream
import io.github.muntashirakon.adb.PairingConnectionCtx

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLException

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject

/**
 * onStage receives a stage name and then "start", "complete" or a failure code. Every call to it
 * is wrapped in runCatching, so an exception in the callback never changes the outcome.
 */
class AdbBootstrap(
    private val context: Context,
    private val onStage: (String, String) -> Unit = { _, _ -> },
) : AutoCloseable {

    // Set only while a pairing session or shell stream is in use, so that cancel, possibly on
    // another thread, can close it. @Volatile makes the assignment visible to that thread.
    @Volatile private var pairing: PairingConnectionCtx? = null
    @Volatile private var stream: AdbStream? = null
    private val cancelled = AtomicBoolean(false)
    private val random = SecureRandom()
    // AtomicFile means an interrupted write leaves either the previous file or none, never a
    // half-written identity.
    private val identityFile = AtomicFile(File(context.noBackupFilesDir, "adb-identity.json"))
    // When the file is absent, an identity is generated and written, and it is then read back from
    // disk. The first run and later runs therefore take the same decode path. The lock lives in
    // the companion object so two instances cannot both generate an identity and overwrite each
    // other's.
    private val identity: Pair<PrivateKey, Certificate> by lazy {
        synchronized(identityLock) {
            if (!identityFile.baseFile.exists()) {
                val keyPair = KeyPairGenerator.getInstance("RSA").run {
                    initialize(2048, random)
                    generateKeyPair()
                }
                val name = X500Name("CN=LansaZa Android")
                // The certificate is self-signed, so issuer and subject are the same name. The
                // serial is a random 128-bit number. Validity starts 60 s before now and ends
                // 10·365 days, that is 3,650 days, later.
                val builder = JcaX509v3CertificateBuilder(
                    name,
                    BigInteger(128, random),
                    Date(System.currentTimeMillis() - 60_000L),
                    Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000),
                    name,
                    keyPair.public,
                )
                val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
                val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
                val encoded = JSONObject()
                    .put("private", Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP))
                    .put("certificate", Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
                write(identityFile, encoded.toString().toByteArray())
            }
            // Decodes the PKCS#8 private key and the X.509 certificate from Base64 with NO_WRAP,
            // matching how they were encoded.
            val json = JSONObject(String(identityFile.readFully()))
            val key = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(json.getString("private"), Base64.NO_WRAP)))
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(Base64.decode(json.getString("certificate"), Base64.NO_WRAP)))
            key to certificate
        }
    }
    // Kept as a Lazy object, not only as a delegate, so cancel can call isInitialized and avoid
    // creating a manager just to disconnect it.
    private val managerDelegate = lazy {
        object : AbsAdbConnectionManager() {
            override fun getPrivateKey(): PrivateKey = identity.first
            override fun getCertificate(): Certificate = identity.second
            override fun getDeviceName(): String = "LansaZa"
        }.apply {
            setApi(Build.VERSION.SDK_INT)
            setTimeout(7, TimeUnit.SECONDS)
            setHostAddress("127.0.0.1")
            setThrowOnUnauthorised(true)
        }
    }
    private val manager: AbsAdbConnectionManager by managerDelegate

    // Failure types are tested in order. SocketTimeoutException, SSLException and ConnectException
    // are IOException subclasses, so they must come before it or they would all be reported as
    // io_failure. The original exception is always rethrown.
    private fun <T> stage(name: String, block: () -> T): T {
        runCatching { onStage(name, "start") }
        return try {
            block().also { runCatching { onStage(name, "complete") } }
        } catch (failure: Exception) {
            val code = when (failure) {
                is WirelessDebuggingFailure -> failure.reason.code
                is BrokerProbeFailure -> "system_failure"
                is SocketTimeoutException -> "socket_timeout"
                is SSLException -> "tls_failure"
                is ConnectException -> "connect_failure"
                is IOException -> "io_failure"
                is SecurityException -> "permission_failure"
                is InterruptedException -> "cancelled"
                is IllegalArgumentException -> "invalid_input"
                is IllegalStateException -> "invalid_state"
                else -> "unexpected_failure"
            }
            runCatching { onStage(name, code) }
            throw failure
        }
    }

    // finishWrite commits the new content and failWrite discards it. Any Throwable, including
    // Errors, triggers the rollback before it is rethrown.
    private fun write(file: AtomicFile, bytes: ByteArray) {
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (failure: Throwable) {
            file.failWrite(output)
            throw failure
        }
    }

    // Returns the port it actually connected on. launchGateway treats a value different from port
    // as a recovered port.
    private fun connect(port: Int, recoverPort: Boolean): Int =
        stage("adb.connect") {
            WirelessDebuggingConnection(
                {
                    // Reads adb_wifi_enabled: 1 gives true and 0 gives false. A missing setting
                    // (-1), any other number, or a read failure gives null, meaning unknown.
                    runCatching { Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", -1) }
                        .getOrNull()
                        ?.takeIf { it == 0 || it == 1 }?.let { it == 1 }
                },
                ::discoverPort,
                {
                    check(!cancelled.get())
                    try {
                        // A false return is turned into a timeout. On any failure the manager is
                        // disconnected, so the next attempt starts without a half-open connection.
                        if (!manager.connect(it)) throw SocketTimeoutException("ADB handshake timed out")
                    } catch (failure: Exception) {
                        runCatching { manager.disconnect() }
                        throw failure
                    }
                },
            ).open(port, recoverPort)
        }

    // Returns null instead of throwing when NsdManager is unavailable or discovery fails, so the
    // caller sees "no port found" in both cases.
    private fun discoverPort(previous: Int): Int? {
        check(!cancelled.get())
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        val discovery = try {
            LocalAdbDiscovery(nsd, previous)
        } catch (failure: RuntimeException) {
            return null
        }
        return try {
            discovery.use { it.awaitPort() }
        } catch (failure: RuntimeException) {
            null
        }
    }

    // The pairing session is published in pairing only while start runs, so cancel can abort it.
    // use closes the session whether pairing succeeds or not.
    fun pair(port: Int, code: String) {
        check(!cancelled.get())
        val (key, certificate) = stage("adb.identity") { identity }
        PairingConnectionCtx(
            "127.0.0.1",
            port,
            code.toByteArray(),
            key,
            certificate,
            "LansaZa",
        ).use { session ->
            pairing = session
            try {
                stage("adb.pairing") {
                    check(!cancelled.get())
                    session.start()
                }
            } finally {
                pairing = null
            }
        }
    }

    fun probe(connectPort: Int): BootstrapResult {
        check(!cancelled.get())
        stage("adb.identity") { identity }
        connect(connectPort, false)
        check(!cancelled.get())
        // 32 random bytes become 64 lowercase hex characters. The broker must echo them back,
        // which ties the reply to this launch.
        val nonce = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val source = context.applicationInfo.sourceDir
        val command =
            "CLASSPATH=${BootstrapContract.shellArgument(source)} /system/bin/app_process " +
                "/system/bin com.lansaza.android.broker.ShellBroker $nonce"
        // stream is assigned only after openStream returns, so a cancel during the open cannot
        // close it. The check below catches that case.
        val openedStream = stage("broker.launch") { manager.openStream("shell:$command") }
        stream = openedStream
        return openedStream.use {
            try {
                check(!cancelled.get())
                val line = stage("broker.read") { it.openInputStream().use(ProbeLineReader::read) }
                stage("broker.validate") {
                    val json = JSONObject(line)
                    // A wrong protocol or nonce raises IllegalStateException, which is reported as
                    // invalid_state.
                    check(json.getInt("protocol") == 1 && json.getString("nonce") == nonce)
                    // probe_failed carries the broker's own stage and code numbers, and stage
                    // reports it as system_failure.
                    if (json.getString("result") == "probe_failed") {
                        throw BrokerProbeFailure(
                            json.getInt("failureStage"),
                            json.getInt("failureCode"),
                        )
                    }
                    check(json.getString("result") == "complete")
                    BootstrapResult(
                        shellUid = json.getInt("uid"),
                        api = json.getInt("api"),
                        testNetwork = json.getBoolean("testNetwork"),
                        tethering = json.getBoolean("tethering"),
                    )
                }
            } finally {
                stream = null
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun launchGateway(connectPort: Int, socketName: String) {
        // The whole name must be "lansaza-" followed by exactly 64 lowercase hex characters.
        require(Regex("lansaza-[a-f0-9]{64}") matches socketName)
        check(!cancelled.get())
        // Unlike probe, every connection failure here leaves as WirelessDebuggingFailure, with
        // OTHER wrapping any other cause. The exceptions are cancellation and interruption, which
        // pass through unchanged.
        try {
            stage("adb.identity") { identity }
            val connectedPort = connect(connectPort, true)
            // A recovered port is saved in the gateway-test preferences and reported as an extra
            // stage.
            if (connectedPort != connectPort) {
                context.getSharedPreferences("gateway-test", Context.MODE_PRIVATE)
                    .edit().putInt("port", connectedPort).apply()
                runCatching { onStage("adb.port_recovery", "complete") }
            }
        } catch (failure: Exception) {
            if (cancelled.get() || failure is InterruptedException || failure is CancellationException) throw failure
            if (failure is WirelessDebuggingFailure) throw failure
            throw WirelessDebuggingFailure(WirelessDebuggingReason.OTHER, failure)
        }
        check(!cancelled.get())
        val source = context.applicationInfo.sourceDir
        // nohup, with all three streams redirected to /dev/null, lets the gateway ignore the
        // hangup when the ADB shell session ends.
        val command =
            "CLASSPATH=${BootstrapContract.shellArgument(source)} " +
                "/system/bin/toybox nohup /system/bin/app_process " +
                "/system/bin com.lansaza.android.broker.ShellGateway $socketName " +
                "</dev/null >/dev/null 2>&1"
        // The stream stays in the field for cancel and is not closed here. Only the reader thread
        // below consumes it.
        stream = stage("gateway.shell_launch") { manager.openStream("shell:$command") }
        val stream = checkNotNull(stream)
        // Drains up to 16 KiB of the shell's output in the background.
        Thread({
            // If the input cannot be opened, the thread just exits. Otherwise it stops after about
            // 16,384 characters, counted by line length without newlines, or at end of stream, or
            // on any read error. As a daemon thread it never keeps the process alive.
            val input = runCatching {
                stream.openInputStream().bufferedReader(Charsets.UTF_8)
            }.getOrNull() ?: return@Thread
            var observed = 0
            runCatching {
                input.use {
                    while (observed < 16 * 1024) {
                        val line = it.readLine() ?: break
                        observed += line.length
                    }
                }
            }
        }, "gateway-shell-output").apply { isDaemon = true }.start()
    }

    // The flag is set first, so the check calls in running steps fail. Each close is wrapped, so
    // one failure does not skip the rest. The flag is never cleared, so a cancelled instance
    // cannot be reused.
    fun cancel() {
        cancelled.set(true)
        runCatching { pairing?.close() }
        runCatching { stream?.close() }
        if (managerDelegate.isInitialized()) runCatching { manager.disconnect() }
    }

    // close is just cancel, so using an AdbBootstrap in use aborts any work still in progress.
    override fun close() {
        cancel()
    }

    companion object {
        /**
         * Shared by all instances, so identity generation happens one instance at a time.
         */
        private val identityLock = Any()
    }
}
