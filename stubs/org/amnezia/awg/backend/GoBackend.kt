// Stands in for AmneziaWG's org.amnezia.awg.backend.GoBackend, which no registry serves. The real
// constructor loads the native library; here there is none, and the version says so.
package org.amnezia.awg.backend

import android.content.Context

class GoBackend(context: Context) {
    val version: String
        get() = org.amnezia.awg.GoBackend.awgVersion()
}
