/*
 * Loads Wi-Fi settings on IO, turning any thrown exception into a failed Result.
 */
package com.lansaza.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GatewayModel.loadWifiSettings(): Result<WifiSettings?> =
    withContext(Dispatchers.IO) { runCatching { wifiStore.load() } }
