/*
 * Starts a Wi-Fi hotspot through hidden Android Wi-Fi and tethering APIs reached by reflection,
 * binds it to one expected upstream network, and undoes the changes it recorded when closed. start
 * checks that the AP is idle, obtains a tethering connector, registers an event callback that
 * tracks upstream and tethered interfaces, sets the test-network preference, swaps in a new soft
 * AP configuration while keeping the old one, then requests tethering and polls until the hotspot
 * is up on the expected network. The fields startOwed, preferenceOwed, requestedConfiguration and
 * callback record which steps still need undoing, and close walks them in reverse while collecting
 * failures. Once enforce is set, a change of upstream away from network stops tethering from a
 * background thread under stopGate. stopOwnedHotspot stops and confirms, retrying through a second
 * path when the first attempt throws.
 */
package com.lansaza.android.broker

import android.content.Context
import android.net.IIntResultListener
import android.net.Network
import com.lansaza.android.HotspotOperationFailure
import com.lansaza.android.HotspotStartException
import com.lansaza.android.HotspotStartFailure
import com.lansaza.android.observedHotspotState
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Used as one start followed by close; cancelled is polled between startup steps, so another
 * thread can abort startup, which surfaces as an exception thrown from start.
 */
class ShellHotspot(
    private val context: Context,
    private val network: Network,
    private val cancelled: () -> Boolean,
) : AutoCloseable {
    private val wifi = context.getSystemService("wifi")
    private val tether = context.getSystemService("tethering")
    /**
     * Serialises the upstream-loss stop thread with close clearing enforce, so a loss-triggered
     * stop cannot begin after close has finished its own stop.
     */
    private val stopGate = Any()
    /**
     * Runs framework callbacks directly on the thread that delivers them, so fields written in a
     * callback are set before its latch counts down.
     */
    private val executor = Executor { it.run() }
    private var callback: Any? = null
    /**
     * True from just before startTethering until the stop is confirmed or Android rejects the
     * start; while true, close goes no further than the stop step.
     */
    private var startOwed = false
    /**
     * Set before the request to prefer test networks is sent, so a request that fails or times out
     * is still undone in close.
     */
    private var preferenceOwed = false
    /**
     * Turned on only after start sees a healthy hotspot; read from the callback thread, hence
     * volatile.
     */
    @Volatile private var enforce = false
    /**
     * Never reset, so after one loss healthy returns false for the rest of this object's life.
     */
    @Volatile private var lostUpstream = false
    private var requestedConfiguration: Any? = null
    private var appliedConfiguration: Any? = null
    private var connector: Any? = null
    private var previous: Any? = null
    @Volatile private var upstream: Network? = null
    @Volatile private var tethered = false

    /**
     * Recorded from the first state read in start, even when start then throws.
     */
    var stateBeforeStart: Int? = null
        private set

    /**
     * Object methods are answered locally, so the framework can log, compare or hash the proxy
     * without reaching invoke; every other call is passed on by name, and the lambda's return
     * value becomes the call's result.
     */
    private fun proxy(type: Class<*>, invoke: (String, Array<out Any>?) -> Any?) =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxyInstance, method, args ->
            when (method.name) {
                "toString" -> "LansaZaCallback"
                "equals" -> proxyInstance === args?.get(0)
                "hashCode" -> System.identityHashCode(proxyInstance)
                else -> invoke(method.name, args)
            }
        }

    private fun state() = wifi.javaClass.getMethod("getWifiApState").invoke(wifi) as Int

    /**
     * Reads the AP state on a daemon thread and gives up after 750 ms, returning null on timeout
     * or any failure, so error paths can report a state without hanging or throwing; the interrupt
     * flag is restored, and cancel(true) interrupts a reader that is still running.
     */
    fun observeState(): Int? {
        val task = FutureTask { observedHotspotState(state()) }
        Thread(task, "hotspot-state").apply {
            isDaemon = true
            start()
        }
        return try {
            task.get(750, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        } catch (_: Exception) {
            null
        } finally {
            task.cancel(true)
        }
    }

    /**
     * Getters are looked up on first's class and compared with equals; other fields are ignored,
     * so two configurations that differ only in band count as the same.
     */
    private fun sameCredentials(first: Any, second: Any) = listOf("getSsid", "getPassphrase", "getSecurityType")
        .all { method -> first.javaClass.getMethod(method).let { it.invoke(first) == it.invoke(second) } }

    /**
     * Polls every 100 ms and throws IllegalStateException once the deadline passes with the
     * condition still false; an exception from the condition itself also propagates. For example,
     * 12_000 ms allows about 120 polls.
     */
    private fun waitFor(timeoutMillis: Long, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Hotspot observation timed out" }
            Thread.sleep(100)
        }
    }

    /**
     * Blocks up to 5 s for the connector's result code; a timeout or any code other than 0 throws.
     * The owed flag is cleared only after a successful false, so a failed reset is still owed.
     */
    private fun prefer(value: Boolean) {
        if (value) preferenceOwed = true
        val latch = CountDownLatch(1)
        var result = -1
        val listener = object : IIntResultListener.Stub() {
            override fun onResult(code: Int) {
                result = code
                latch.countDown()
            }
        }
        val localConnector = checkNotNull(connector)
        localConnector.javaClass.getMethod("setPreferTestNetworks", Boolean::class.javaPrimitiveType, IIntResultListener::class.java)
            .invoke(localConnector, value, listener)
        if (!latch.await(5, TimeUnit.SECONDS) || result != 0) error("Test network preference rejected")
        if (!value) preferenceOwed = false
    }

    private fun ensureNotCancelled() {
        if (cancelled()) error("Hotspot startup cancelled")
    }

    /**
     * onObserved sees the raw state before the checks, so the caller can record it even when this
     * throws. 12 or 13 yields ALREADY_ACTIVE, and any other value except 11 is reported as not
     * idle.
     */
    private fun requireIdle(onObserved: (Int) -> Unit = {}) {
        ensureNotCancelled()
        val state = state()
        onObserved(state)
        if (state == 12 || state == 13) {
            throw HotspotStartException(HotspotStartFailure.ALREADY_ACTIVE, apState = state)
        }
        if (state != 11) {
            throw HotspotOperationFailure(observedHotspotState(state), "Hotspot is not idle")
        }
    }

    fun start(name: String, password: String) {
        requireIdle { stateBeforeStart = observedHotspotState(it) }
        // Throws before anything has been changed when the manager does not report concurrency
        // support.
        check(wifi.javaClass.getMethod("isStaApConcurrencySupported").invoke(wifi) == true)
        // The managers' mContext fields are overwritten with the supplied context, so the
        // reflective calls below are made with it.
        wifi.javaClass.getDeclaredField("mContext").apply { isAccessible = true }.set(wifi, context)
        tether.javaClass.getDeclaredField("mContext").apply { isAccessible = true }.set(tether, context)

        val consumerType = Class.forName("android.net.TetheringManager\$ConnectorConsumer")
        val connectorLatch = CountDownLatch(1)
        // Keeps the first argument of onConnectorAvailable for prefer and stopTetheringWithResult;
        // start throws if no connector arrives within 5 s.
        val connectorConsumer = proxy(consumerType) { method, args ->
            if (method == "onConnectorAvailable") {
                connector = args!![0]
                connectorLatch.countDown()
            }
            null
        }
        tether.javaClass.getDeclaredMethod("getConnector", consumerType).apply { isAccessible = true }
            .invoke(tether, connectorConsumer)
        check(connectorLatch.await(5, TimeUnit.SECONDS))

        val callbackType = Class.forName("android.net.TetheringManager\$TetheringEventCallback")
        val eventCallback = proxy(callbackType) { method, args ->
            when (method) {
                "onUpstreamChanged" -> {
                    // A null upstream also counts as lost. The stop runs on a new thread instead
                    // of the delivering thread, and enforce is checked again under stopGate, so a
                    // stop is skipped once close has cleared it; any failure of the stop is
                    // swallowed.
                    upstream = args!![0] as Network?
                    if (enforce && upstream != network) {
                        lostUpstream = true
                        Thread({
                            synchronized(stopGate) {
                                if (enforce) runCatching {
                                    tether.javaClass.getMethod("stopTethering", Int::class.javaPrimitiveType).invoke(tether, 0)
                                }
                            }
                        }, "hotspot-upstream-lost").start()
                    }
                }
                "onTetheredInterfacesChanged" -> tethered = (args!![0] as Collection<*>).any {
                    // Interface names such as "wlan1" or "ap0" match; non-string entries count
                    // when getType returns 0, the type used for Wi-Fi in the request below.
                    if (it is String) it.matches(Regex("(ap|softap|wlan|swlan)[a-zA-Z0-9_]*")) else
                        it != null && it.javaClass.getMethod("getType").invoke(it) == 0
                }
            }
            null
        }
        // Stored before registration, so close attempts to unregister even if the register call
        // throws.
        callback = eventCallback
        tether.javaClass.getMethod("registerTetheringEventCallback", Executor::class.java, callbackType)
            .invoke(tether, executor, eventCallback)

        ensureNotCancelled()
        prefer(true)
        val configurationType = Class.forName("android.net.wifi.SoftApConfiguration")
        val builderType = Class.forName("android.net.wifi.SoftApConfiguration\$Builder")
        val builder = builderType.getConstructor().newInstance()
        builderType.getMethod("setSsid", String::class.java).invoke(builder, name)
        builderType.getMethod("setPassphrase", String::class.java, Int::class.javaPrimitiveType).invoke(builder, password, 1)
        builderType.getMethod("setBand", Int::class.javaPrimitiveType).invoke(builder, 1)
        val configuration = builderType.getMethod("build").invoke(builder)
        val getConfig = wifi.javaClass.getMethod("getSoftApConfiguration")
        // Captured before any change; close restores it.
        previous = getConfig.invoke(wifi)
        val setConfig = wifi.javaClass.getMethod("setSoftApConfiguration", configurationType)
        // Checked again right before the configuration is replaced, so a hotspot started elsewhere
        // meanwhile stops the sequence here.
        requireIdle()
        // Set before the write, so close still inspects and restores the configuration when the
        // write or the check below fails.
        requestedConfiguration = configuration
        check(setConfig.invoke(wifi, configuration) == true)
        val applied = checkNotNull(getConfig.invoke(wifi))
        // Reading back and comparing credentials detects another writer changing the configuration
        // between the set and the get.
        check(sameCredentials(applied, configuration!!)) { "Hotspot configuration changed during setup" }
        appliedConfiguration = applied

        // Tethering type 0 is Wi-Fi.
        val requestType = Class.forName("android.net.TetheringManager\$TetheringRequest\$Builder")
        val requestBuilder = requestType.getConstructor(Int::class.javaPrimitiveType).newInstance(0)
        requestType.getMethod("setShouldShowEntitlementUi", Boolean::class.javaPrimitiveType).invoke(requestBuilder, false)
        val request = requestType.getMethod("build").invoke(requestBuilder)!!
        val startType = Class.forName("android.net.TetheringManager\$StartTetheringCallback")
        val started = CountDownLatch(1)
        var result = -1
        val startCallback = proxy(startType) { method, args ->
            when (method) {
                "onTetheringStarted" -> { result = 0; started.countDown() }
                "onTetheringFailed" -> { result = args!![0] as Int; started.countDown() }
            }
            null
        }
        val startMethod = tether.javaClass.getMethod("startTethering", request.javaClass, Executor::class.java, startType)
        // startOwed is set before the call, so close stops tethering even if the invoke throws or
        // the wait times out.
        requireIdle()
        startOwed = true
        startMethod.invoke(tether, request, executor, startCallback)
        // A timeout leaves startOwed true because tethering may still come up; a rejection clears
        // it since there is nothing to stop.
        if (!started.await(10, TimeUnit.SECONDS)) throw HotspotStartException(HotspotStartFailure.ANDROID_TIMED_OUT, apState = observeState())
        if (result != 0) {
            startOwed = false
            throw HotspotStartException(HotspotStartFailure.ANDROID_REJECTED, "Android tethering code $result", observeState())
        }
        ensureNotCancelled()
        // Needs AP state 13, a tethered interface and the expected upstream within 12 s;
        // cancellation is checked on each poll.
        waitFor(12_000) {
            ensureNotCancelled()
            state() == 13 && tethered && upstream == network
        }
        // Enabled only now, so upstream changes during startup never trigger a stop.
        enforce = true
        check(healthy())
    }

    fun healthy() = !lostUpstream && state() == 13 && tethered && upstream == network

    // Stops tethering through the connector and waits for its result code.
    private fun stopTetheringWithResult() {
        val localConnector = checkNotNull(connector)
        var result = -1
        val latch = CountDownLatch(1)
        val listener = object : IIntResultListener.Stub() {
            override fun onResult(code: Int) {
                result = code
                latch.countDown()
            }
        }
        localConnector.javaClass.getMethod(
            "stopTethering",
            Int::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            IIntResultListener::class.java,
        ).invoke(
            localConnector,
            0,
            context.opPackageName,
            context.attributionTag,
            listener,
        )
        // The connector is called with type 0 and the context's package name and attribution tag;
        // a 5 s timeout or a nonzero code throws.
        check(latch.await(5, TimeUnit.SECONDS)) { "Tethering stop result timed out" }
        check(result == 0) { "Android rejected tethering stop: $result" }
    }

    override fun close() {
        var failure: Throwable? = null
        // Keeps the first failure and adds later ones as suppressed, so each remaining step is
        // still attempted.
        fun release(cleanup: () -> Unit) = try { cleanup() } catch (throwable: Throwable) {
            failure?.addSuppressed(throwable) ?: run { failure = throwable }
        }

        if (startOwed) {
            release {
                // Plain stop first; if it throws, the connector stop with a result code is tried
                // unless state 11 with no tethered interface is already seen, and the stop is
                // confirmed by waiting up to 5 s for that condition.
                stopOwnedHotspot(
                    { tether.javaClass.getMethod("stopTethering", Int::class.javaPrimitiveType).invoke(tether, 0) },
                    ::stopTetheringWithResult,
                    { state() == 11 && !tethered },
                    { waitFor(5_000) { state() == 11 && !tethered } },
                )
                // A second check after 500 ms catches a hotspot that briefly reported stopped and
                // came back.
                Thread.sleep(500)
                check(state() == 11 && !tethered)
                // Cleared together under stopGate, so a concurrent upstream-loss thread either
                // already stopped tethering or sees enforce false.
                synchronized(stopGate) {
                    enforce = false
                    startOwed = false
                }
            }
        }
        // An unconfirmed stop ends close here, leaving the preference, configuration and callback
        // owed so a later close can retry them.
        if (startOwed) throw checkNotNull(failure)
        if (preferenceOwed) release { prefer(false) }

        requestedConfiguration?.let { owned ->
            release {
                val getConfig = wifi.javaClass.getMethod("getSoftApConfiguration")
                val current = checkNotNull(getConfig.invoke(wifi))
                // Restores only if the current configuration still equals the one read back after
                // setting, or, when none was recorded, matches the requested credentials; if the
                // SSID was changed by someone else after start, it is left alone.
                if (appliedConfiguration?.let { current == it } ?: sameCredentials(current, owned)) {
                    val restore = checkNotNull(previous)
                    check(wifi.javaClass.getMethod("setSoftApConfiguration", Class.forName("android.net.wifi.SoftApConfiguration")).invoke(wifi, restore) == true)
                    check(sameCredentials(checkNotNull(getConfig.invoke(wifi)), restore))
                }
                requestedConfiguration = null
            }
        }

        callback?.let { eventCallback ->
            release {
                tether.javaClass.getMethod("unregisterTetheringEventCallback", Class.forName("android.net.TetheringManager\$TetheringEventCallback"))
                    .invoke(tether, eventCallback)
                callback = null
            }
        }

        // Rethrows the first failure after every reachable step has run.
        failure?.let { throw it }
    }
}

/**
 * The first attempt's InterruptedException propagates unchanged; any other exception triggers
 * recovery, and a recovery failure is thrown carrying the first failure as suppressed.
 */
fun stopOwnedHotspot(
    stopTethering: () -> Unit,
    retryStop: () -> Unit,
    isStopped: () -> Boolean,
    confirmStopped: () -> Unit
) {
    try {
        stopTethering(); confirmStopped()
    } catch (stopFailure: InterruptedException) {
        // Interruption is passed on as is instead of being handled as a failed stop
        throw stopFailure
    } catch (stopFailure: Exception) {
        try {
            // The second stop runs only when isStopped reports false, but confirmation is required
            // either way.
            if (!isStopped()) retryStop()
            confirmStopped()
        } catch (recoveryFailure: Exception) {
            recoveryFailure.addSuppressed(stopFailure)
            throw recoveryFailure
        }
    }
}
