/*
 * Passes a binder from the shell process to a waiting caller. arm stores one token and returns a
 * future. attach, called from the shell uid with that token, completes the future and returns a
 * callback binder. Through that callback the shell later reports a hotspot state as a cleanup
 * receipt, which consumeCleanupReceipt takes once per token.
 */
package com.lansaza.android

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

internal const val SHELL_UID = 2000

/**
 * Hands a binder from the shell process to the caller that armed the matching token.
 */
object GatewayAttachment {
    private var pending: Pair<String, CompletableFuture<IBinder>>? = null

    @Synchronized
    fun arm(token: String): CompletableFuture<IBinder> {
        // A second arm before attach or disarm throws IllegalStateException.
        check(pending == null)
        return CompletableFuture<IBinder>().also { pending = token to it }
    }

    @Synchronized
    fun disarm(token: String) {
        if (pending?.first == token) {
            pending?.second?.cancel(false)
            pending = null
        }
    }

    // Cleanup receipts are process-local and keyed by token.
    private val cleanupReceipts = ConcurrentHashMap<String, Int>()

    /**
     * remove both returns and deletes the receipt, so each receipt is read at most once; the
     * result is null if none arrived.
     */
    fun consumeCleanupReceipt(token: String): Int? = cleanupReceipts.remove(token)

    /** Only the shell uid may attach, and only with the armed token and a live binder. */
    @Synchronized
    fun attach(token: String?, binder: IBinder): IBinder {
        check(Binder.getCallingUid() == SHELL_UID)
        val expected = checkNotNull(pending)
        check(token == expected.first && binder.isBinderAlive)
        // pending is cleared before the future completes, so a token can attach only once.
        pending = null
        check(expected.second.complete(binder))
        return object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (Binder.getCallingUid() != SHELL_UID || code != IBinder.FIRST_CALL_TRANSACTION) {
                    throw SecurityException()
                }
                data.enforceInterface("com.lansaza.gateway.cleanup.v1")
                // The callback accepts only the token that was attached.
                check(data.readString() == expected.first)
                // A missing or short state field is stored as UNKNOWN_HOTSPOT_STATE and is not
                // rejected.
                cleanupReceipts[expected.first] = data.readHotspotState() ?: UNKNOWN_HOTSPOT_STATE
                reply?.writeNoException()
                return true
            }
        }
    }
}

/**
 * Reads an int only when at least four bytes remain and passes it to observedHotspotState;
 * otherwise it returns null.
 */
internal fun Parcel.readHotspotState(): Int? = if (dataAvail() >= Int.SIZE_BYTES) {
    observedHotspotState(readInt())
} else {
    null
}
