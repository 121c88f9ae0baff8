/*
 * Holds a session token, account id and expiry; toString never prints them.
 */
package com.lansaza.android

import java.time.Instant

class AppSession(val token: String, val accountId: String, val expires: Instant) {
    override fun toString() = "AppSession(<redacted>)"
}
