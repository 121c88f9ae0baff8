/*
 * Saves the settings draft through the model's wifi store, returning any thrown exception inside
 * the Result instead of propagating it.
 */
package com.lansaza.android

internal class SaveWifiSettings(
    private val model: GatewayModel,
    private val state: WifiSettingsState,
) {
    fun save(): Result<Unit> =
        runCatching {
            model.wifiStore.save(state.draft)
        }
}
