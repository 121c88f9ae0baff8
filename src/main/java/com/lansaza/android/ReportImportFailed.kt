/*
 * Logs a failed profile import event to diagnostics.
 */
package com.lansaza.android

internal fun GatewayModel.reportImportFailed() {
    diagnostics.event("profile.import", "failed")
}
