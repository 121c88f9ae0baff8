package com.lansaza.android

import androidx.lifecycle.ViewModelProvider
import com.lansaza.android.stubs.AndroidKeyStoreProvider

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
