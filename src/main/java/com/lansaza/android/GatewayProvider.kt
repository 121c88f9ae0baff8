/*
 * Exposes a content provider whose only supported operation is a call-based attach handshake,
 * while query, insert, delete and update all throw.
 */
package com.lansaza.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle

// Only the shell UID may call "attach"; it hands over a binder and receives a lifeline binder back.
class GatewayProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(
        method: String,
        arg: String?,
        extras: Bundle?,
    ): Bundle? {
        // Any other caller or method name fails with SecurityException before the extras are read.
        if (Binder.getCallingUid() != SHELL_UID || method != "attach") {
            throw SecurityException()
        }
        // A missing extras bundle or a missing "shell" binder is rejected as an illegal argument.
        val shell = extras?.getBinder("shell") ?: throw IllegalArgumentException()
        return Bundle().apply {
            // Whatever GatewayAttachment.attach returns for this arg and shell binder is sent back
            // under the "lifeline" key.
            putBinder("lifeline", GatewayAttachment.attach(arg, shell))
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = throw UnsupportedOperationException()
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
