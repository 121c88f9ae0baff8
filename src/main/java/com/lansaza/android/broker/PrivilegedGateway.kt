/*
 * Sets up a restricted test-transport network backed by a TUN interface and registers it through a
 * NetworkAgent. Once it exists, the class can start a hotspot on it, hand its descriptor to a
 * caller, probe connectivity through it, and tear it down. create must run first, because
 * startHotspot, writeDescriptor and probe all read network or descriptor through checkNotNull.
 * Every probe socket is tracked in probeSockets, so stopProbe, cancelSession, a 25-second timer or
 * close can abort a blocked probe by closing its sockets. close undoes create and waits for the
 * agent's destroyed callback and the request's lost callback.
 */
package com.lansaza.android.broker

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkAgent
import android.net.NetworkAgentConfig
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.RouteInfo
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor

import com.lansaza.android.DnsProbeWire
import com.lansaza.android.UdpDnsProbe

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class PrivilegedGateway(private val context: Context) : AutoCloseable {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private var name = ""
    private var descriptor: ParcelFileDescriptor? = null
    private var agent: NetworkAgent? = null
    @Volatile private var network: Network? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * created and destroyed are counted down by the agent, and lost by the network request
     * callback. create waits on created, and close waits on destroyed and lost, but only after a
     * successful register.
     */
    val created = CountDownLatch(1)
    val destroyed = CountDownLatch(1)
    val lost = CountDownLatch(1)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Besides being a synchronized set, this object is locked explicitly in probe, probeSocket and
     * stopProbe, so checking stopped and adding or closing sockets happen atomically.
     */
    private val probeSockets =
        Collections.synchronizedSet(LinkedHashSet<AutoCloseable>())
    /**
     * Volatile because healthy reads it from other threads. hotspotObserver outlives it: close
     * nulls hotspot but still reads state through the observer afterwards.
     */
    @Volatile private var hotspot: ShellHotspot? = null
    private var hotspotObserver: ShellHotspot? = null
    private var registered = false
    @Volatile private var stopped = false
    @Volatile private var sessionCancelled = false

    /**
     * Returns false before startHotspot, after close (hotspot is null), after cancelSession, or
     * once ConnectivityManager no longer reports capabilities for the network.
     */
    fun healthy(): Boolean {
        return !sessionCancelled &&
            hotspot?.healthy() == true &&
            network?.let { cm.getNetworkCapabilities(it) } != null
    }

    val hotspotStateBeforeStart: Int?
        get() = hotspotObserver?.stateBeforeStart

    var hotspotStateAfterCleanup: Int? = null
        private set

    fun observeHotspotState(): Int? = hotspotObserver?.observeState()

    fun cancelSession() {
        // The flag is set before sockets are closed, so a probe entering its check sees the
        // cancellation, and the running hotspot sees it through the lambda it was given.
        sessionCancelled = true
        stopProbe()
    }

    fun startHotspot(name: String, password: String) {
        // Only one hotspot per gateway, and startHotspot needs create to have produced a network.
        check(hotspot == null && !sessionCancelled)
        val started = ShellHotspot(
            context, checkNotNull(network)
        ) { sessionCancelled }
        hotspot = started
        hotspotObserver = started
        started.start(name, password)
    }

    /**
     * The reader must consume the fields in this order: interface name, network handle, then the
     * parcelled TUN descriptor.
     */
    fun writeDescriptor(reply: Parcel) {
        reply.writeString(name)
        reply.writeLong(checkNotNull(network).networkHandle)
        checkNotNull(descriptor).writeToParcel(reply, 0)
    }

    fun create() {
        check(descriptor == null)
        // The prefix length 30 gives a four-address block, so the local address .1 and the DNS
        // server .2 share it; the constructor is reached by reflection.
        val address = LinkAddress::class.java.getDeclaredConstructor(
            InetAddress::class.java,
            Int::class.javaPrimitiveType,
        ).newInstance(InetAddress.getByName("192.0.2.1"), 30)
        // getSystemService returns null when no service has this name, which is turned into an
        // error here.
        val testNetworkService = context.getSystemService("test_network")
            ?: error("Missing test network service")

        val tunInterface = testNetworkService.javaClass.getMethod(
            "createTunInterface",
            Array<LinkAddress>::class.java,
        ).invoke(testNetworkService, arrayOf(address))

        descriptor = tunInterface.javaClass.getMethod("getFileDescriptor").invoke(
            tunInterface,
        ) as ParcelFileDescriptor
        name = tunInterface.javaClass.getMethod("getInterfaceName").invoke(tunInterface) as String
        // The request matches only a test-transport network whose specifier equals this TUN
        // interface's name, so the callback can fire only for the agent created below.
        val request = NetworkRequest.Builder().clearCapabilities()
            .addTransportType(NetworkCapabilities.TRANSPORT_TEST)
            .setNetworkSpecifier(name).build()
        // Removing NOT_RESTRICTED and TRUSTED makes the network restricted; the checks at the end
        // of create confirm that ConnectivityService kept it that way.
        val capabilities = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_TEST)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .setNetworkSpecifier(request.networkSpecifier).build()
        val properties = LinkProperties().apply {
            interfaceName = name; mtu = 1500
        }
        LinkProperties::class.java.getMethod(
            "setLinkAddresses",
            Collection::class.java,
        ).invoke(properties, listOf(address))
        val routeConstructor = RouteInfo::class.java.getDeclaredConstructor(
            IpPrefix::class.java,
            InetAddress::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
        )
        // Adds an on-link route for the /30 and a default route, both pointing straight at the
        // interface with no gateway.
        listOf(
            IpPrefix(InetAddress.getByName("192.0.2.0"), 30),
            IpPrefix(InetAddress.getByName("0.0.0.0"), 0),
        ).forEach { destination ->
            val route = routeConstructor.newInstance(destination, null, name, 1)
            LinkProperties::class.java.getMethod("addRoute", RouteInfo::class.java)
                .invoke(properties, route)
        }
        LinkProperties::class.java.getMethod(
            "setDnsServers",
            Collection::class.java,
        ).invoke(properties, listOf(InetAddress.getByName("192.0.2.2")))

        // Written on the main-looper callback and read after gate.await, which orders the write
        // before the read.
        var availableNetwork: Network? = null
        val gate = CountDownLatch(1)
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(value: Network) {
                availableNetwork = value
                gate.countDown()
            }

            override fun onLost(value: Network) {
                lost.countDown()
            }
        }
        callback = networkCallback
        // The request is filed before the agent registers, so onAvailable can report the new
        // network. It times out after 15 s, and its callbacks run on the main looper, so create
        // must not run on the main thread or the awaits below would block their own callbacks.
        cm.requestNetwork(request, networkCallback, handler, 15_000)
        val config = NetworkAgentConfig.Builder()
            // Legacy TYPE_TEST
            .setLegacyType(18)
            .setLegacyTypeName("TEST").build()
        val gatewayAgent = object : NetworkAgent(
            context,
            Looper.getMainLooper(),
            "LansaZaGateway",
            capabilities,
            properties,
            1,
            config,
            null,
        ) {
            override fun onNetworkCreated() {
                created.countDown()
            }

            override fun onNetworkDestroyed() {
                destroyed.countDown()
            }
        }
        agent = gatewayAgent

        // register returns the Network, and setting registered makes close wait for teardown
        // callbacks.
        network = gatewayAgent.register()
        registered = true
        gatewayAgent.markConnected()
        // Waits up to 10 s for onNetworkCreated, then up to 12 s for onAvailable, and requires
        // that the available network is the one just registered.
        if (!created.await(10, TimeUnit.SECONDS)) error("Network creation callback missing")
        if (!gate.await(12, TimeUnit.SECONDS)) error("Restricted network unavailable")
        check(availableNetwork == network)

        // Checks the state ConnectivityService actually accepted: test transport, no INTERNET,
        // still restricted, the same interface name and MTU, and all requested routes present.
        val acceptedCapabilities = cm.getNetworkCapabilities(checkNotNull(network))
            ?: error("No capabilities")
        check(acceptedCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_TEST))
        check(!acceptedCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        check(!acceptedCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED))
        val acceptedProperties = cm.getLinkProperties(checkNotNull(network))
            ?: error("No properties")
        check(acceptedProperties.interfaceName == name && acceptedProperties.mtu == 1500)
        check(acceptedProperties.routes.containsAll(properties.routes))
    }

    /**
     * If stopProbe has already run, the new socket is closed at once and IOException is thrown, so
     * no socket escapes the next stopProbe.
     */
    private fun <T : AutoCloseable> probeSocket(socket: T): T {
        synchronized(probeSockets) {
            if (stopped) {
                socket.close()
                throw IOException("Probe stopped")
            }
            probeSockets.add(socket)
        }
        return socket
    }

    fun stopProbe() {
        synchronized(probeSockets) {
            stopped = true
            // Close errors are ignored so every socket gets closed. Closing unblocks a pending
            // read or connect in probe, which then throws and is classified in its catch.
            probeSockets.forEach { socket -> runCatching { socket.close() } }
            probeSockets.clear()
        }
    }

    /**
     * Exception class of the last failure: 1 timeout, 2 other socket error, 3 other IOException, 4
     * IllegalArgumentException, 5 IllegalStateException (from check), 6 anything else.
     */
    var probeFailure = 0
        private set

    var probeUdpSends = 0
        private set

    // Returns 0 on success, otherwise the number of the step that failed.
    fun probe(tag: ByteArray): Int {
        probeFailure = 0
        probeUdpSends = 0
        // This check runs outside the try, so a cancelled session makes probe throw rather than
        // return a step.
        synchronized(probeSockets) {
            check(!sessionCancelled)
            stopped = false
        }
        var step = 1
        val currentNetwork = checkNotNull(network)
        // A daemon timer calls stopProbe after 25 s, which closes whatever socket is blocking;
        // finally cancels it.
        val deadline = Timer("gateway-probe-deadline", true)
        deadline.schedule(object : TimerTask() {
            override fun run() = stopProbe()
        }, 25_000L)
        val relayCanary = DnsProbeWire.query(SecureRandom().nextInt(65536))
        val query = DnsProbeWire.markRelayProbe(relayCanary, tag)
        try {
            // Each server's answer overwrites this, so the HTTPS step connects to the address from
            // 1.1.1.1.
            var resolvedHttpsAddress: InetAddress? = null
            listOf("192.0.2.2", "1.1.1.1").forEach { server ->
                probeSocket(DatagramSocket()).use {
                    // Binding forces the datagrams through the gateway network instead of the
                    // default network.
                    currentNetwork.bindSocket(it)
                    it.soTimeout = 7_000
                    it.connect(InetAddress.getByName(server), 53)
                    val answer = UdpDnsProbe.exchange(
                        it,
                        if (server == "192.0.2.2") query else relayCanary,
                        validateReply = { _, response -> DnsProbeWire.validate(relayCanary, response) },
                        onTransmission = { probeUdpSends++ },
                    )
                    resolvedHttpsAddress = InetAddress.getByAddress(answer.address)
                }
                step++
            }
            // Sockets from the network's socketFactory are bound to that network, the same as
            // bindSocket above.
            probeSocket(currentNetwork.socketFactory.createSocket()).use {
                it.soTimeout = 7_000
                it.connect(InetSocketAddress("192.0.2.2", 53), 7_000)
                // DNS over TCP: two-byte length prefix
                DataOutputStream(it.outputStream).apply {
                    writeShort(query.size); write(query); flush()
                }
                val input = DataInputStream(it.inputStream)
                val responseSize = input.readUnsignedShort()
                // Accepts lengths 12 through 4096; 12 is the DNS header size. A value outside that
                // range throws IllegalStateException, giving failure code 5.
                check(12 <= responseSize && responseSize < 4097)
                val response = ByteArray(responseSize)
                input.readFully(response)
                DnsProbeWire.validate(relayCanary, response)
            }

            step++
            probeSocket(currentNetwork.socketFactory.createSocket()).use {
                it.soTimeout = 7_000
                it.connect(InetSocketAddress(checkNotNull(resolvedHttpsAddress), 443), 7_000)
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // TLS is layered over the connected TCP socket with autoClose true, using
                // example.com for SNI and verification. Both sockets are tracked, so stopProbe can
                // close either.
                probeSocket(factory.createSocket(it, "example.com", 443, true))
                    .use { raw ->
                        val socket = raw as SSLSocket
                        socket.soTimeout = 7_000
                        val parameters = socket.sslParameters
                        // With HTTPS identification on, the handshake also checks that the
                        // certificate matches example.com.
                        parameters.endpointIdentificationAlgorithm = "HTTPS"
                        socket.sslParameters = parameters
                        socket.startHandshake()
                        socket.outputStream.write(
                            "GET / HTTP/1.1\r\nHost: example.com\r\nConnection: close\r\n\r\n"
                                .toByteArray(Charsets.US_ASCII),
                        )
                        socket.outputStream.flush()
                        val status = StringBuilder()
                        // Reads the status line one byte at a time until a newline or 1024
                        // characters. End of stream fails the check, and a trailing carriage
                        // return does not affect startsWith.
                        while (status.length < 1024) {
                            val value = socket.inputStream.read()
                            check(value >= 0)
                            if (value == '\n'.code) break
                            status.append(value.toChar())
                        }
                        check(
                            status.startsWith("HTTP/1.1 200 ") ||
                                status.startsWith("HTTP/1.0 200 "),
                        )
                    }
            }
            return 0
        } catch (cause: Exception) {
            probeFailure = when (cause) {
                is SocketTimeoutException -> 1
                is SocketException -> 2
                is IOException -> 3
                is IllegalArgumentException -> 4
                is IllegalStateException -> 5
                else -> 6
            }
            return step
        } finally {
            // stopProbe leaves stopped true, so probeSocket rejects new sockets until the next
            // probe resets it.
            deadline.cancel()
            stopProbe()
        }
    }

    /**
     * Probe sockets and the hotspot are closed before the agent is unregistered. Each later step
     * still runs if an earlier one fails, and the first failure is rethrown at the end.
     */
    override fun close() {
        stopProbe()
        hotspot?.close()
        hotspot = null
        var failure: Throwable? = null
        try {
            agent?.unregister()
            if (registered) {
                // Waits only if register succeeded; a timeout throws IllegalStateException, which
                // is saved as the failure.
                check(destroyed.await(10, TimeUnit.SECONDS))
                check(lost.await(10, TimeUnit.SECONDS))
            }
        } catch (cause: Throwable) {
            failure = cause
        }
        agent = null
        // Cleared even when teardown failed, so healthy reports false afterwards.
        network = null
        try {
            callback?.let(cm::unregisterNetworkCallback)
        } catch (_: IllegalArgumentException) {
            // Callback not registered.
        } catch (cause: Throwable) {
            if (failure == null) failure = cause
        }
        callback = null
        try {
            descriptor?.close()
        } catch (cause: Throwable) {
            if (failure == null) failure = cause
        }
        descriptor = null
        // Because this throws first, hotspotStateAfterCleanup is recorded only when every cleanup
        // step succeeded.
        failure?.let { throw it }
        hotspotObserver?.let {
            hotspotStateAfterCleanup = it.observeState()
            hotspotObserver = null
        }
    }
}
