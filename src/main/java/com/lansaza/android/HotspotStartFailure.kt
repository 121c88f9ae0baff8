package com.lansaza.android

enum class HotspotStartFailure(
    val code: Int,
    val userMessage: String = SHARING_START_FAILED_MESSAGE,
) {
    ALREADY_ACTIVE(207, HOTSPOT_ALREADY_ACTIVE_MESSAGE),
    ANDROID_REJECTED(208),
    ANDROID_TIMED_OUT(209);

    companion object {
        /**
         * Returns null for a null code or a code that no entry carries.
         */
        fun fromCode(code: Long?): HotspotStartFailure? =
            entries.firstOrNull { code == it.code.toLong() }
    }
}
