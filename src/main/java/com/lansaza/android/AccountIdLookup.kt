/*
 * Returns the session's account id, or null if none exists or the lookup throws.
 */
package com.lansaza.android

internal class AccountIdLookup(private val model: GatewayModel) {
  fun run() = runCatching { model.account.session()?.accountId }.getOrNull()
}
