/*
 * Holds a response status and JSON body; toString prints only the status.
 */
package com.lansaza.android

import org.json.JSONObject

data class AccountResponse(
    val status: Int,
    val body: JSONObject,
) {
    override fun toString(): String = "AccountResponse(status=$status, <redacted>)"
}
