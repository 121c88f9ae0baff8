/*
 * Maps numeric hotspot start failure codes to enum entries, each carrying a user message that
 * defaults to the generic sharing-failed text. It also filters raw hotspot state values to a fixed
 * range.
 */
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
         * Compares as Long, so a null or unmatched code yields null; for example, 208L gives
         * ANDROID_REJECTED.
         */
        fun fromCode(code: Long?): HotspotStartFailure? =
            entries.firstOrNull { code == it.code.toLong() }
    }
}

internal const val UNCLASSIFIED_HOTSPOT_FAILURE = -1

internal const val HOTSPOT_ALREADY_ACTIVE_MESSAGE =
    "Выключи точку доступа Wi-Fi в настройках Android. " +
        "Дождись выключения и снова нажми Подключиться."

internal const val SHARING_START_FAILED_MESSAGE = "Не удалось запустить раздачу."

/** Accepts only hotspot states 10 through 14; any other value is unknown. */
internal fun observedHotspotState(value: Int): Int? =
    value.takeIf { it in 10 until 15 }

internal const val UNKNOWN_HOTSPOT_STATE = -1
