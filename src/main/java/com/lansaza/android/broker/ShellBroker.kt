/*
 * Runs as a standalone entry point that checks, as the shell user, whether the test-network and
 * tethering services are usable. It prints one JSON line prefixed LANSAZA_PROBE=. The only
 * argument must be a 64-character lowercase hex nonce, which is echoed back. Any other arguments
 * end the run silently. stage advances before each step, so a failure reports the failing step and
 * a failureCode, with both capability flags set to false.
 */
package com.lansaza.android.broker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.Process
import com.lansaza.android.SHELL_UID
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject

internal object ShellBroker {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.size != 1 || args[0].matches(Regex("[a-f0-9]{64}")).not()) {
            return
        }

        val result = JSONObject()
            .put("protocol", 1)
            .put("nonce", args[0])
            .put("uid", Process.myUid())
            .put("api", Build.VERSION.SDK_INT)
        var stage = 1

        try {
            // Must run as the shell user (uid 2000).
            check(Process.myUid() == SHELL_UID)
            stage = 2
            val runtimeClass = Class.forName("dalvik.system.VMRuntime")
            val runtime = runtimeClass.getDeclaredMethod("getRuntime").invoke(null)
            // Exempts signatures starting with the prefix "L", which every class descriptor begins
            // with, so the reflective framework calls below are not blocked as hidden APIs.
            runtimeClass.getDeclaredMethod("setHiddenApiExemptions", Array<String>::class.java)
                .invoke(runtime, arrayOf("L"))

            stage = 3
            // prepareMainLooper throws if a main looper already exists, hence the check.
            if (Looper.getMainLooper() == null) {
                Looper.prepareMainLooper()
            }

            stage = 4
            val activityThread = Class.forName("android.app.ActivityThread")
            val systemContext = activityThread.getDeclaredMethod("systemMain").invoke(null)
                .let { value ->
                    activityThread.getDeclaredMethod("getSystemContext").invoke(value)
                } as Context

            stage = 5
            val testNetworkService = systemContext.getSystemService("test_network")
            val tethering = systemContext.getSystemService("tethering")

            stage = 6
            val testPermission = systemContext.checkPermission(
                "android.permission.MANAGE_TEST_NETWORKS",
                Process.myPid(),
                Process.myUid(),
            ) == PackageManager.PERMISSION_GRANTED
            val tetheringPermission = systemContext.checkPermission(
                "android.permission.NETWORK_SETTINGS",
                Process.myPid(),
                Process.myUid(),
            ) == PackageManager.PERMISSION_GRANTED

            stage = 7
            val connectorClass = Class.forName("android.net.ITetheringConnector")
            // Only the name and the first parameter's type are compared.
            val preferTestNetworksSupported = connectorClass.methods.any { method ->
                method.name == "setPreferTestNetworks" &&
                    method.parameterTypes.firstOrNull() == Boolean::class.javaPrimitiveType
            }

            result.put("testNetwork", testPermission &&
                testNetworkService != null &&
                testNetworkService.javaClass.methods.any { method -> method.name == "createTunInterface" })
                .put("tethering", tetheringPermission && tethering != null && preferTestNetworksSupported)
                .put("result", "complete")
        } catch (throwable: Throwable) {
            // Reflective invoke wraps thrown exceptions, so the target is classified. Example: a
            // SecurityException from setHiddenApiExemptions gives failureStage 2, failureCode 1. A
            // failed uid check gives stage 1, code 5 (IllegalStateException).
            val cause = if (throwable is InvocationTargetException) {
                throwable.targetException
            } else {
                throwable
            }
            result.put("testNetwork", false)
                .put("tethering", false)
                .put("result", "probe_failed")
                .put("failureStage", stage)
                .put(
                    "failureCode",
                    when (cause) {
                        is SecurityException -> 1
                        is ClassNotFoundException -> 2
                        is NoSuchMethodException -> 3
                        is IllegalAccessException -> 4
                        is IllegalStateException -> 5
                        is NullPointerException -> 6
                        is UnsupportedOperationException -> 7
                        else -> 8
                    },
                )
        }
        println("LANSAZA_PROBE=$result")
    }
}
