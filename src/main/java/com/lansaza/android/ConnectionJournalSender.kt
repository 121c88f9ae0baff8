/*
 * Posts each pending journal upload for the current session's account in order, and returns a
 * retry delay in milliseconds, or null when every upload was handled or the session changed.
 */
package com.lansaza.android

import java.util.concurrent.CancellationException

class ConnectionJournalSender(
    private val store: ConnectionJournalStore,
    private val session: () -> AppSession?,
    private val post: suspend (String, String) -> SupportUploadReply,
) {
    suspend fun flush(): Long? {
        val uploadSession = session() ?: return null
        for (upload in store.pending(uploadSession.accountId)) {
            // Checked before each post, so a later upload never goes out after the session token
            // it started with has been replaced.
            if (session()?.token != uploadSession.token) return null
            val reply = try {
                post(upload.body, uploadSession.token)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return 15_000L
            }
            if (reply.status in setOf(204, 400, 413)) {
                // 204, 400 and 413 drop the upload from the store so it is not resent; 429, 401,
                // 403 and 5xx keep it pending.
                store.acknowledge(uploadSession.accountId, upload)
            }
            // A Retry-After of 120 gives 120000 ms, a missing one 60000, and values are clamped to
            // 1..86400 seconds.
            if (reply.status == 429) return 1_000L * (reply.retryAfterSeconds ?: 60).coerceIn(1, 86_400)
            if (reply.status == 401 || reply.status == 403) return 60_000L
            if (reply.status >= 500) return 15_000L
        }
        return null
    }
}
