/*
 * Session metrics snapshot whose defaults mean inactive, zero byte totals, and no elapsed time,
 * rates or ping.
 */
package com.lansaza.android

data class SessionMetricsUi(
    val elapsedSeconds: Long? = null,
    val receivedBytes: Long = 0L,
    val sentBytes: Long = 0L,
    val receiveRate: Long? = null,
    val sendRate: Long? = null,
    val pingMillis: Long? = null,
    val probeCount: Int = 0,
    val lostProbes: Int = 0,
    val active: Boolean = false,
)
