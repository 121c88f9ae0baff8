// Stands in for AmneziaWG's native tunnel bindings, org.amnezia.awg.GoBackend, which no registry
// serves. There is no native library here: turning a tunnel on only records its handle and takes
// over the TUN descriptor (closed by awgTurnOff), no packet is ever moved and the tunnel has no UDP
// sockets. The statistics of a known handle say that no peer ever answered.
package org.amnezia.awg

import android.os.ParcelFileDescriptor

object GoBackend {
    private val tunnels = HashMap<Int, Int>()
    private var nextHandle = 0

    /** Gives a handle, or -1 for an invalid descriptor. */
    @JvmStatic
    @Synchronized
    fun awgTurnOn(ifName: String, tunFd: Int, settings: String): Int {
        if (tunFd < 0) return -1
        tunnels[nextHandle] = tunFd
        return nextHandle++
    }

    @JvmStatic
    @Synchronized
    fun awgTurnOff(handle: Int) {
        tunnels.remove(handle)?.let { runCatching { ParcelFileDescriptor.adoptFd(it).close() } }
    }

    /** UAPI "get" lines of a running tunnel, or null for an unknown handle. */
    @JvmStatic
    @Synchronized
    fun awgGetConfig(handle: Int): String? =
        if (handle in tunnels) "last_handshake_time_sec=0\nlast_handshake_time_nsec=0\nrx_bytes=0\ntx_bytes=0\n" else null

    /** The tunnel's UDP socket descriptor, to exempt from the VPN; -1 as there is none. */
    @JvmStatic
    fun awgGetSocketV4(handle: Int): Int = -1

    @JvmStatic
    fun awgGetSocketV6(handle: Int): Int = -1

    @JvmStatic
    fun awgVersion(): String = "stand-in"
}
