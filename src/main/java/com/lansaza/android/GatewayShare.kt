/*
 * Holds process-wide gateway share UI state: readers get a read-only StateFlow, while internal
 * code writes through mutable to the same flow.
 */
package com.lansaza.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GatewayShare {
    private val mutableState = MutableStateFlow(GatewayShareUi())
    val state: StateFlow<GatewayShareUi> = mutableState.asStateFlow()

    internal val mutable: MutableStateFlow<GatewayShareUi>
        get() = mutableState
}
