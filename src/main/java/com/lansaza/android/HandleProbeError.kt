/*
 * Handles a probe error only when there is no gallery fixture and no share cleanup is pending. An
 * expired session, or an account failure that the account model accepts, sends the page to
 * "account" and clears the failure code.
 */
package com.lansaza.android

import androidx.compose.runtime.MutableState

internal suspend fun handleProbeError(
    fixture: GalleryFixture?,
    share: GatewayShareUi,
    awgProbe: AwgProbeUi,
    accountModel: AccountModel,
    pageState: MutableState<String>,
) {
    if (fixture == null && !share.cleanupRequired) {
        // Compares the probe error with one fixed message text to detect an expired session.
        val accountExpired = awgProbe.error == "\u0412\u0445\u043e\u0434 \u0443\u0441\u0442\u0430\u0440\u0435\u043b. \u0412\u043e\u0439\u0434\u0438 \u0437\u0430\u043d\u043e\u0432\u043e."
        if (accountExpired) accountModel.sessionExpired()
        // connectionFailed is called only when the session has not expired, a failure code is
        // present and it is not a GameRegion selection failure.
        if (accountExpired || awgProbe.accountFailureCode.isNotEmpty() &&
            !GameRegion.isSelectionFailure(awgProbe.accountFailureCode) &&
            accountModel.connectionFailed(awgProbe.accountFailureCode, awgProbe.message)
        ) {
            pageState.value = "account"
            // The error is kept only when a report can still be sent for it.
            AwgProbe.mutable.compareAndSet(
                awgProbe,
                awgProbe.copy(
                    error = if (!accountExpired && awgProbe.reportId != null) awgProbe.error else null,
                    accountFailureCode = "",
                ),
            )
        }
    }
}
