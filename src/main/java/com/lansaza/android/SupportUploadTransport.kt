/*
 * Contract for posting a support payload with a bearer token.
 */
package com.lansaza.android

interface SupportUploadTransport {
    suspend fun post(payload: String, bearer: String): SupportUploadReply
}
