package com.lansaza.android

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.lansaza.android.stubs.AndroidKeyStoreProvider
import org.robolectric.Shadows.shadowOf

/**
 * Each Robolectric test is a new app process: installs the stand-in AndroidKeyStore and clears
 * what a process would not keep, the shared states and the singletons that hold an earlier test's
 * Application (androidx's view-model factory among them).
 */
internal fun freshProcess() {
    AndroidKeyStoreProvider.install()
    AwgProbe.mutable.value = AwgProbeUi()
    GatewayShare.mutable.value = GatewayShareUi()
    SessionMetrics.mutable.value = SessionMetricsUi()
    listOf(
        ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        AndroidJournal::class.java to "shared",
        Diagnostics::class.java to "shared",
        SupportUploadJobService::class.java to "shared",
    ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
}

/** Polls [until], running the main looper in between: the models' Main work runs there, their I/O on real threads. */
internal fun await(what: String, millis: Long = 20_000, until: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!until()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
