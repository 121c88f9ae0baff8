/*
 * Holds one device's account token and expiry, validated on construction and hidden from toString.
 */
package com.lansaza.android

import java.time.Instant

internal class SupportCredential(val token: String, val deviceId: String, val expires: Instant, val accountId: String? = null) {
    init { require(AccountRules.token(token) && AccountRules.device(deviceId)) }
    override fun toString() = "SupportCredential(<redacted>)"
}
