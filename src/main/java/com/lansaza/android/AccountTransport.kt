/*
 * Declares a suspending post of a JSON body to a path, with optional bearer token.
 */
package com.lansaza.android

import org.json.JSONObject

interface AccountTransport {
    suspend fun post(path: String, body: JSONObject, bearer: String?): AccountResponse
}
