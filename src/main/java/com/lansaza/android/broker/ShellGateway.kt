package com.lansaza.android.broker

import android.app.ActivityManager
import android.app.ActivityThread
import android.content.AttributionSource
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Process
import com.lansaza.android.HotspotOperationFailure
import com.lansaza.android.HotspotStartException
import com.lansaza.android.UNCLASSIFIED_HOTSPOT_FAILURE
import com.lansaza.android.UNKNOWN_HOTSPOT_STATE
import java.lang.reflect.InvocationTargetException
import kotlin.system.exitProcess

/**
 * Shell-side gateway: serves com.lansaza.gateway.v1 to the app that armed token. end runs after a
 * confirmed cleanup (code 2) and when the app's lifeline dies.
 */
class ShellGateway(
    context: Context,
    private val token: String,
    private val end: () -> Unit,
) : Binder(), IBinder.DeathRecipient {
    private val gateway = PrivilegedGateway(context)
    private val wifi = context.getSystemService(WifiManager::class.java)

    /** The app's binder from "attach". The cleanup receipt is posted on it. */
    @Volatile var lifeline: IBinder? = null

    /**
     * Stops the owned hotspot and closes the network, then posts the receipt: the token and, when
     * it could be read, the hotspot state after cleanup. A failed cleanup posts nothing.
     */
    @Synchronized
    fun cleanup(): Int? {
        gateway.close()
        val state = gateway.hotspotStateAfterCleanup
        lifeline?.let { remote ->
            val receipt = Parcel.obtain()
            val answer = Parcel.obtain()
            try {
                receipt.writeInterfaceToken("com.lansaza.gateway.cleanup.v1")
                receipt.writeString(token)
                state?.let(receipt::writeInt)
                remote.transact(FIRST_CALL_TRANSACTION, receipt, answer, 0)
                answer.readException()
            } finally {
                answer.recycle()
                receipt.recycle()
            }
        }
        return state
    }

    override fun binderDied() {
        runCatching { cleanup() }
        end()
    }

    /**
     * Each reply is computed before anything is written, so a failure leaves only the exception.
     * Failures reach the app through readException as SecurityException or IllegalStateException.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in 1..7) return super.onTransact(code, data, reply, flags)
        try {
            data.enforceInterface("com.lansaza.gateway.v1")
            // One-way: no reply.
            if (code == 4) {
                gateway.cancelSession()
                return true
            }
            val out = checkNotNull(reply)
            when (code) {
                1 -> {
                    gateway.create()
                    out.writeNoException()
                    gateway.writeDescriptor(out)
                }
                2 -> {
                    val state = cleanup()
                    out.writeNoException()
                    // Nothing is written when the state is unknown; the app reads null then.
                    state?.let(out::writeInt)
                    end()
                }
                3 -> {
                    val stage = gateway.probe(checkNotNull(data.createByteArray()))
                    out.writeNoException()
                    out.writeInt(stage)
                    out.writeInt(gateway.probeFailure)
                    out.writeInt(gateway.probeUdpSends)
                }
                5 -> {
                    val supported = wifi.isStaApConcurrencySupported
                    out.writeNoException()
                    out.writeInt(if (supported) 1 else 0)
                }
                6 -> {
                    // Stage 0 is success, -1 a HotspotOperationFailure, otherwise a
                    // HotspotStartFailure code. Unknown states go as UNKNOWN_HOTSPOT_STATE so the
                    // next int keeps its place.
                    val (stage, observed) = try {
                        gateway.startHotspot(checkNotNull(data.readString()), checkNotNull(data.readString()))
                        0 to gateway.observeHotspotState()
                    } catch (failure: HotspotOperationFailure) {
                        ((failure as? HotspotStartException)?.failure?.code ?: UNCLASSIFIED_HOTSPOT_FAILURE) to failure.apState
                    }
                    out.writeNoException()
                    out.writeInt(stage)
                    out.writeInt(gateway.hotspotStateBeforeStart ?: UNKNOWN_HOTSPOT_STATE)
                    out.writeInt(observed ?: UNKNOWN_HOTSPOT_STATE)
                }
                7 -> {
                    val healthy = gateway.healthy()
                    out.writeNoException()
                    out.writeInt(if (healthy) 1 else 0)
                }
            }
        } catch (failure: Exception) {
            // Reflective calls wrap the real error. Only a few types cross a Parcel, so any other
            // one travels as IllegalStateException with its description.
            val cause = (failure as? InvocationTargetException)?.targetException ?: failure
            reply?.writeException(
                cause as? SecurityException ?: cause as? IllegalStateException
                    ?: IllegalStateException(cause.toString()),
            )
        }
        return true
    }

    companion object {
        /** Must equal GatewayProvider's android:authorities in the manifest. */
        const val AUTHORITY = "com.lansaza.android.gateway"

        @JvmStatic
        fun main(args: Array<String>) {
            // The one argument is the token the app armed: "lansaza-" and 64 lowercase hex digits.
            // Anything else exits at once.
            if (args.size != 1 || args[0].matches(Regex("lansaza-[a-f0-9]{64}")).not()) {
                return
            }
            // Lifts hidden API checks, as ShellBroker does, for the calls below and ShellHotspot's.
            val runtimeClass = Class.forName("dalvik.system.VMRuntime")
            val runtime = runtimeClass.getDeclaredMethod("getRuntime").invoke(null)
            runtimeClass.getDeclaredMethod("setHiddenApiExemptions", Array<String>::class.java)
                .invoke(runtime, arrayOf("L"))
            // Network and agent callbacks run on the main looper, binder calls on binder threads.
            Looper.prepareMainLooper()
            val context: Context = ActivityThread.systemMain().systemContext
            val gateway = ShellGateway(context, args[0]) {
                // The delay lets the cleanup reply reach the app. If it does not, the app reads
                // the receipt instead.
                Handler(Looper.getMainLooper()).postDelayed({ exitProcess(0) }, 1_000)
            }
            // This process is no app that ActivityManager knows, so the provider is reached the
            // way the shell's content command does. The shell runs as user 0.
            val activityManager = ActivityManager.getService()
            val holder = Binder()
            val attached = try {
                activityManager.getContentProviderExternal(AUTHORITY, 0, holder, "lansaza-gateway")
                    .provider.call(
                        AttributionSource(Process.myUid(), "com.android.shell", null),
                        AUTHORITY,
                        "attach",
                        args[0],
                        Bundle().apply { putBinder("shell", gateway) },
                    )
            } finally {
                activityManager.removeContentProviderExternalAsUser(AUTHORITY, holder, 0)
            }
            gateway.lifeline = checkNotNull(attached.getBinder("lifeline")).apply {
                linkToDeath(gateway, 0)
            }
            Looper.loop()
        }
    }
}
