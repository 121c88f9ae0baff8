/*
 * Holds a Wi-Fi network name and password; toString hides both values.
 */
package com.lansaza.android

data class WifiSettings(
    val name: String = "LansaZa",
    val password: String = "",
) {
    override fun toString() = "WifiSettings(<redacted>)"
}
