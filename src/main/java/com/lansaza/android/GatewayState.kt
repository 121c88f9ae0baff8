/*
 * Immutable gateway screen state whose defaults have no profile, preparation required, not busy,
 * and no error or report.
 */
package com.lansaza.android

data class GatewayState(
    val profile: Boolean = false,
    val awgVersion: String = "Проверяем",
    val preparation: Preparation = Preparation.REQUIRED,
    val busy: Boolean = false,
    val cancellable: Boolean = false,
    val message: String = "",
    val error: String? = null,
    val reportId: String? = null,
)
