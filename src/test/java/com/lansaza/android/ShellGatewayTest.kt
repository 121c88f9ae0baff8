package com.lansaza.android

import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import com.lansaza.android.broker.ShellGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ShellGatewayTest {
    // As GatewayTestSession.rpc: token, transact, then readException before the reply is read.
    private fun rpc(remote: IBinder, code: Int, token: String = "com.lansaza.gateway.v1"): Parcel {
        val input = Parcel.obtain().apply { writeInterfaceToken(token) }
        val output = Parcel.obtain()
        assertTrue(remote.transact(code, input, output, 0))
        output.readException()
        return output
    }

    @Test
    fun attachesServesCallsAndPostsCleanupReceipt() {
        val app = RuntimeEnvironment.getApplication()
        val token = "lansaza-" + "ab".repeat(32)
        var ended = 0
        val gateway = ShellGateway(app, token) { ended++ }
        val pending = GatewayAttachment.arm(token)
        fun attach() = app.contentResolver.call(
            ShellGateway.AUTHORITY, "attach", token, Bundle().apply { putBinder("shell", gateway) },
        )!!.getBinder("lifeline")
        // The provider in the manifest answers ShellGateway's authority, for the shell uid only.
        assertThrows(SecurityException::class.java) { attach() }
        ShadowBinder.setCallingUid(2000)
        gateway.lifeline = attach()
        assertSame(gateway, pending.get())

        assertEquals(0, rpc(gateway, 5).readInt())
        shadowOf(app.getSystemService(WifiManager::class.java)).setStaApConcurrencySupported(true)
        assertEquals(1, rpc(gateway, 5).readInt())
        // No hotspot and no test network yet: not healthy.
        assertEquals(0, rpc(gateway, 7).readInt())
        // Robolectric has no test-network service, so creating the network is refused.
        assertThrows(IllegalStateException::class.java) { rpc(gateway, 1) }
        assertThrows(SecurityException::class.java) { rpc(gateway, 7, "com.lansaza.other") }

        // Cleanup answers no hotspot state, posts the receipt on the lifeline and ends the program.
        assertNull(rpc(gateway, 2).readHotspotState())
        assertEquals(1, ended)
        assertEquals(-1, GatewayAttachment.consumeCleanupReceipt(token))
    }
}
