package com.lansaza.android

internal fun GatewayModel.updateGatewayStatus(result: Result<String>) {
    // On failure, status shows fixed placeholder text; other fields are kept.
    mutable.value = mutable.value.copy(
        status = result.getOrElse { "Недоступно" },
    )
}
