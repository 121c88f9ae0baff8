/*
 * Carries a journal entry's id, revision number and body for upload.
 */
package com.lansaza.android

data class JournalUpload(
    val id: String,
    val revision: Int,
    val body: String,
)
