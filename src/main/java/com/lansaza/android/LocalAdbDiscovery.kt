/*
 * Browses DNS-SD for _adb-tls-connect._tcp and returns the first resolved port whose host is a
 * non-loopback address of this device, whose port is valid, and which differs from the previous
 * port. Found services are queued, up to 16, and resolved one at a time. The first accepted port
 * is stored atomically and releases the latch that awaitPort blocks on. A discovery start failure,
 * a discovery stop or close also release the latch, leaving the result null when no port was
 * stored. The lifetime object tracks start and close and holds the callback that stops discovery.
 */
package com.lansaza.android

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque

class LocalAdbDiscovery(
    private val manager: NsdManager,
    private val previous: Int,
) : NsdManager.DiscoveryListener, AutoCloseable {
    private val lifetime = AdbDiscoveryLifetime { runCatching { manager.stopServiceDiscovery(this) } }
    private val found = AtomicInteger()
    private val done = CountDownLatch(1)
    private val pending = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    fun awaitPort(): Int? {
        manager.discoverServices("_adb-tls-connect._tcp", NsdManager.PROTOCOL_DNS_SD, this)
        // Waits at most 3500 ms; a timeout returns null, and so does a latch released while the
        // stored port is still 0.
        return if (done.await(3500, TimeUnit.MILLISECONDS)) found.get().takeIf { it > 0 } else null
    }

    override fun onStartDiscoveryFailed(type: String, error: Int) = done.countDown()
    override fun onDiscoveryStarted(type: String) = lifetime.started()
    override fun onServiceFound(service: NsdServiceInfo) {
        // Drops new services after close, once a port is accepted, or while 16 are already queued.
        if (lifetime.closed || found.get() != 0 || pending.size >= 16) return
        pending.addLast(service)
        resolveNext()
    }

    /** Resolves one queued service at a time; a resolve that fails to start moves on to the next. */
    private fun resolveNext() {
        if (resolving || lifetime.closed || found.get() != 0) return
        while (pending.isNotEmpty()) {
            val service = pending.removeFirst()
            resolving = true
            val started = runCatching {
                manager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                        resolving = false
                        resolveNext()
                    }
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        resolving = false
                        val host = info.host
                        val port = info.port
                        // The host must map to a local network interface, and a lookup that throws
                        // counts as rejection; compareAndSet lets only the first accepted resolve
                        // store its port.
                        val accepted = !lifetime.closed && host != null && !host.isLoopbackAddress &&
                            runCatching { NetworkInterface.getByInetAddress(host) != null }.getOrDefault(false) &&
                            port in 1..65535 && port != previous &&
                            found.compareAndSet(0, port)
                        if (accepted) done.countDown() else resolveNext()
                    }
                })
            }.isSuccess
            if (started) return
            resolving = false
        }
    }

    override fun onDiscoveryStopped(type: String) = done.countDown()
    override fun onStopDiscoveryFailed(type: String, error: Int) = Unit
    override fun onServiceLost(service: NsdServiceInfo) = Unit
    override fun close() {
        lifetime.close()
        done.countDown()
    }
}
