/*
 * Immutable snapshot of account state for the UI; its defaults describe a signed-out, idle,
 * error-free account.
 */
package com.lansaza.android

data class AccountUi(
    val phase: AccountPhase = AccountPhase.SIGNED_OUT,
    val name: String = "",
    val authenticated: Boolean = false,
    val subscription: Subscription = Subscription.UNKNOWN,
    val busy: Boolean = false,
    val error: String? = null,
    val failureCode: String = "",
)
