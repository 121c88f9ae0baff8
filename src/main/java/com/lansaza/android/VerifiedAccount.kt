/*
 * Holds an account's name, subscription and optional expiry instant.
 */
package com.lansaza.android

import java.time.Instant

data class VerifiedAccount(
    val name: String,
    val subscription: Subscription,
    val expires: Instant?,
)
