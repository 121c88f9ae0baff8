package com.lansaza.android

import java.net.URI
import java.net.URL

object AppEndpoint {
    val origin: String get() = if (local) "http://127.0.0.1:3273" else "https://app.example"

    fun url(path: String) = URI.create("$origin/api/app/$path").toURL()
    /**
     * Whole-string match, so any text after the 32 lowercase hex digits makes the URL invalid.
     */
    fun validApprovalUrl(url: String) = Regex("${Regex.escape(origin)}/cabinet/qr#app_[0-9a-f]{32}").matches(url)

    // When true, the origin points at a local server: the system property lansaza.local=true sets it.
    val local: Boolean get() = System.getProperty("lansaza.local") == "true"
}
