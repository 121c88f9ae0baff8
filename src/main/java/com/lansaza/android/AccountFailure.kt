/*
 * Carries an account error's detail text, HTTP status and code.
 */
package com.lansaza.android

class AccountFailure(val detail: String, val status: Int = 0, val code: String = "") : Exception(detail)
