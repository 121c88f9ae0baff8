/*
 * Immutable snapshot of gateway sharing status whose defaults describe an idle share with no
 * required cleanup.
 */
package com.lansaza.android

data class GatewayShareUi(
    val running: Boolean = false,
    val ready: Boolean = false,
    val cleanupRequired: Boolean = false,
    val cleanupAttempt: String? = null,
    val cleanupRetryable: Boolean = true,
)
