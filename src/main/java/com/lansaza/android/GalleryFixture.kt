/*
 * Immutable snapshot of screen state (page, theme, tab, gateway state, pairing fields, account,
 * Wi-Fi, share, metrics and probe panels). Only the first eight fields must be given; the rest
 * default to empty objects, "xbox" or false.
 */
package com.lansaza.android

/**
 * As a data class, copy() can change one field and keep the rest, and two fixtures are equal only
 * when every field matches.
 */
internal data class GalleryFixture(
    val page: String,
    val theme: String,
    val tab: String,
    val state: GatewayState,
    val feedback: String,
    val pairingPort: String,
    val pairingCode: String,
    val connectPort: String,
    val account: AccountUi = AccountUi(),
    val regionExpanded: Boolean = false,
    val wifiSettings: WifiSettings = WifiSettings(),
    val consoleChoice: String = "xbox",
    val showWifiPassword: Boolean = false,
    val themeDialog: Boolean = false,
    val wifiSaved: Boolean = false,
    val share: GatewayShareUi = GatewayShareUi(),
    val metrics: SessionMetricsUi = SessionMetricsUi(),
    val probe: AwgProbeUi = AwgProbeUi(),
    val keepScreenOn: Boolean = false,
    val gatewayReady: Boolean = false,
)
