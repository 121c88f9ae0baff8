package com.lansaza.android

import kotlinx.coroutines.delay

/**
 * Hard wall-clock deadline for a probe: 90 s when the gateway probe is requested
 * (gatewayPort > 0), else 45 s. On expiry marks the service timed-out and cancels the probe
 * with reason "timeout".
 */
internal class ProbeDeadline(
    private val gatewayPort: Int,
    private val service: AwgProbeService,
) {

    /**
     * Both branches end by setting timedOut and calling cancelProbe("timeout").
     */
    suspend operator fun invoke() {
        delay(if (gatewayPort > 0) 90_000L else 45_000L)
        // The flag is set before cancelProbe runs, so anything reached from the cancel already
        // sees it.
        service.timedOut = true
        service.cancelProbe("timeout")
    }
}
