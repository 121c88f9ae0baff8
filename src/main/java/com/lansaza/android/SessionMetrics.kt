/*
 * Shares the latest session metrics snapshot: code in this module writes through mutable, and
 * everything else observes the read-only state.
 */
package com.lansaza.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SessionMetrics {
    internal val mutable = MutableStateFlow(SessionMetricsUi())
    val state: StateFlow<SessionMetricsUi> = mutable.asStateFlow()
}
