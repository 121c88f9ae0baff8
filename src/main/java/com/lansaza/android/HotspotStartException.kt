/*
 * Hotspot start failure whose message defaults to the failure's name and whose apState defaults to
 * null.
 */
package com.lansaza.android

class HotspotStartException(
    val failure: HotspotStartFailure,
    message: String = failure.name,
    apState: Int? = null,
) : HotspotOperationFailure(apState, message)
