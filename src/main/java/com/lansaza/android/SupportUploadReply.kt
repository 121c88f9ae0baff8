/*
 * Status code from an upload, with an optional server retry delay.
 */
package com.lansaza.android

data class SupportUploadReply(
    val status: Int,
    val retryAfterSeconds: Int? = null,
)
