/*
 * When there is no fixture and the share is ready, refreshes the account if its phase is AVAILABLE
 * or its subscription is not ACTIVE.
 */
package com.lansaza.android

internal suspend fun refreshAfterActivationIfReady(
    fixture: GalleryFixture?,
    share: GatewayShareUi,
    account: AccountUi,
    accountModel: AccountModel,
) {
    if (fixture == null && share.ready &&
        (account.phase == AccountPhase.AVAILABLE || account.subscription != Subscription.ACTIVE)
    ) {
        accountModel.refreshAfterActivation()
    }
}
