package com.lansaza.android

import java.util.concurrent.atomic.AtomicBoolean

internal class AdbDiscoveryLifetime(private val stop: () -> Unit) {
    private val completed = AtomicBoolean()

    val closed: Boolean
        get() = completed.get()

    // If close() already ran before discovery started, stop it again now.
    fun started() {
        if (closed) stop()
    }

    fun close() {
        // Only the first close() runs stop, even if calls race; later calls do nothing.
        if (completed.compareAndSet(false, true)) stop()
    }
}
