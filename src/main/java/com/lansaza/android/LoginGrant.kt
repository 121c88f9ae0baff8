package com.lansaza.android

import java.time.Instant

/**
 * Holds poll and verification values with expiry; toString never prints them.
 */
class LoginGrant(
    val poll: String,
    val verification: String,
    val expires: Instant,
    val cancelled: Boolean = false,
) {
    override fun toString(): String = "LoginGrant(<redacted>)"
}
