/*
 * Carries a reason whose code goes into the message, keeping the underlying exception as cause.
 */
package com.lansaza.android

import java.io.IOException

internal class WirelessDebuggingFailure(
    val reason: WirelessDebuggingReason,
    cause: Exception? = null,
) : IOException("Wireless debugging failed: ${reason.code}", cause)
