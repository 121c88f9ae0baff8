package com.lansaza.android

data class BootstrapResult(
    val shellUid: Int,
    val api: Int,
    val testNetwork: Boolean,
    val tethering: Boolean,
) {
    /**
     * Holds only for SHELL_UID, API 33 or later, and both testNetwork and tethering true.
     */
    val supported: Boolean
        get() = shellUid == SHELL_UID && api >= 33 && testNetwork && tethering
}
