/*
 * Returns the session's device record under the account lock; a requested region first gives it a
 * new registration sequence, which is saved.
 */
package com.lansaza.android

import kotlin.math.max
import org.json.JSONObject

private fun AccountRepository.clearFetchedSession(session: AppSession) {
    clearSession(session)
}

internal fun AccountRepository.fetchDevice(session: AppSession, requestedRegion: GameRegion?): JSONObject = synchronized(AccountRepository.accountLock) {
    val current = device(session)
    if (requestedRegion != null) {
        val sequence = System.currentTimeMillis()
        val previous = current.optLong("registrationSequence")
        // Strictly increases: previous 5000 and clock 4000 give 5001; clock 9000 gives 9000.
        current.put("registrationSequence", max(sequence, previous + 1L))
        vault.write(deviceName(session), current.toString())
    }
    current
}
