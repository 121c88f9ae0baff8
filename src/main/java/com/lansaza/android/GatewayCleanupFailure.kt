/*
 * IOException for gateway cleanup that was not confirmed, with an optional cause and a retryable
 * flag.
 */
package com.lansaza.android

import java.io.IOException

class GatewayCleanupFailure(
    cause: Throwable? = null,
    val retryable: Boolean = false,
) : IOException("Gateway cleanup unconfirmed", cause)
