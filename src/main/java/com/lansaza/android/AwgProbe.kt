/*
 * Keeps one shared state flow: code in the module writes through mutable, and callers read state.
 */
package com.lansaza.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object AwgProbe {
    internal val mutable = MutableStateFlow(AwgProbeUi())
    val state = mutable.asStateFlow()

}
