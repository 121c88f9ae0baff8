/*
 * Base failure for hotspot operations that carries the access-point state when one is known.
 */
package com.lansaza.android

open class HotspotOperationFailure(
    val apState: Int?,
    message: String,
) : IllegalStateException(message)
