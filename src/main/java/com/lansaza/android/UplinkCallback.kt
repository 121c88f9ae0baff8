/*
 * Narrows system network callbacks to the one probed network and turns its transitions into
 * journal events, writing nothing when service.journal is null. Each callback instance keeps its
 * own validation and link-property baseline, so the first report of each only seeds state and is
 * never logged.
 */
package com.lansaza.android

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Watches the uplink network during a probe and writes metadata-only journal events when its
 * validation state or link properties change, or when it is lost. Never restarts the probe.
 */
internal class UplinkCallback(
    private val network: Network,
    private val service: AwgProbeService,
    private val attempt: String,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Null until the first capabilities report, so that report cannot count as a change.
     */
    private var lastValidated: Boolean? = null
    private var lastLinkProps: LinkProperties? = null

    override fun onCapabilitiesChanged(
        net: Network,
        caps: NetworkCapabilities,
    ) {
        if (net != network) return
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Example: first report validated=true logs nothing; a later false logs
        // network_changed/pending; a return to true logs network_recovered/ok.
        val changed = lastValidated != null && lastValidated != validated
        lastValidated = validated
        if (changed) service.journal?.event(
            attempt,
            "system",
            if (validated) "network_recovered" else "network_changed",
            if (validated) "ok" else "pending",
            reason = "network_changed",
        )
    }

    override fun onLost(net: Network) {
        // Unlike the other callbacks, loss is logged on every call, with no baseline check.
        if (net != network) return
        service.journal?.event(
            attempt,
            "system",
            "network_changed",
            "error",
            reason = "network_lost",
        )
    }

    override fun onLinkPropertiesChanged(
        net: Network,
        lp: LinkProperties,
    ) {
        if (net != network) return
        // Any difference in LinkProperties after the first report logs one pending event.
        val changed = lastLinkProps != null && lastLinkProps != lp
        lastLinkProps = lp
        if (changed) service.journal?.event(attempt, "system", "network_changed", "pending", reason = "network_changed")
    }
}
