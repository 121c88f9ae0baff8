/*
 * Holds a WifiSettings draft with loading, saving, saved and error status.
 */
package com.lansaza.android

data class WifiSettingsState(
    val draft: WifiSettings = WifiSettings(),
    val loading: Boolean = true,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)
