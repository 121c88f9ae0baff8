package com.lansaza.android

internal fun GatewayModel.updateGatewayStatus(result: Result<String>) {
    // On failure, the AWG version shows fixed placeholder text; other fields are kept.
    mutable.value = mutable.value.copy(
        awgVersion = result.getOrElse { "Недоступно" },
    )
}
