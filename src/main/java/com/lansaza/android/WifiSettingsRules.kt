/*
 * Checks a Wi-Fi name and password, each returning a user-facing message for the first broken rule
 * or null when acceptable; valid requires both to pass.
 */
package com.lansaza.android

object WifiSettingsRules {
    const val MIN_PASSWORD = 8
    const val MAX_PASSWORD = 16
    const val MAX_NAME = 16

    fun nameError(value: String): String? {
        if (value.isBlank()) return "Введи имя сети."
        // Counts code points rather than UTF-16 chars, so an emoji counts as one symbol toward the
        // 16.
        if (value.codePointCount(0, value.length) > MAX_NAME) {
            return "Не больше 16 символов."
        }
        // Control characters and unpaired surrogates are rejected.
        if (value.codePoints().anyMatch { Character.isISOControl(it) || it in 0xD800 until 0xE000 }) {
            return "Убери невидимые символы."
        }
        // Kotlin encodes as UTF-8 here, so 16 Cyrillic letters (2 bytes each) just fit 32 bytes,
        // while 16 four-byte emoji make 64 and fail.
        val bytes = value.toByteArray()
        if (bytes.size > 32) return "Сократи имя сети или используй буквы."
        return null
    }

    fun passwordError(value: String): String? =
        when {
            value.length < MIN_PASSWORD -> "Не меньше 8 символов."
            value.length > MAX_PASSWORD -> "Не больше 16 символов."
            // Only printable ASCII without space passes; the length checks above run first.
            value.any { it.code <= 0x20 || it.code >= 0x7F } ->
                "Латиница, цифры и знаки без пробелов."
            else -> null
        }

    fun valid(value: WifiSettings): Boolean =
        nameError(value.name) == null && passwordError(value.password) == null
}
