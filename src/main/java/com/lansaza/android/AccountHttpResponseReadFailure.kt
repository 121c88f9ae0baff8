/*
 * Wraps an IOException raised while reading an error response body.
 */
package com.lansaza.android

import java.io.IOException

class AccountHttpResponseReadFailure(cause: IOException) :
    IOException("Incomplete HTTP response", cause)
