/*
 * Sends a report and stores the returned ticket. A null ticket or an exception marks the send as
 * failed, and sending is reset in every case.
 */
package com.lansaza.android

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun sendGatewayReport(
    model: GatewayModel,
    reportId: String,
    sentTicket: MutableState<Long?>,
    sendFailed: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    try {
        sentTicket.value = model.sendReport(reportId)
        sendFailed.value = sentTicket.value == null
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        sendFailed.value = true
    } finally {
        sending.value = false
    }
}
