/*
 * Lists the connection failure reasons. Each one pairs a short code, used in
 * WirelessDebuggingFailure's message, with a Russian-language user message.
 */
package com.lansaza.android

internal enum class WirelessDebuggingReason(val code: String, val playerMessage: String) {
    DISABLED(
        "adb_debugging_off",
        "Включи беспроводную отладку в настройках Android и повтори подключение.",
    ),
    PORT_UNAVAILABLE(
        "adb_port_unavailable",
        "Открой «Доступ к раздаче» и проверь порт с основного экрана беспроводной отладки.",
    ),
    PAIRING_REQUIRED(
        "adb_pairing_required",
        "Открой «Доступ к раздаче» и заново свяжи приложение с Android.",
    ),
    /**
     * connectPort assigns this to plain IOExceptions, and open treats it as retryable.
     */
    OTHER(
        "io_failure",
        "Не удалось подключиться к беспроводной отладке. Проверь ее настройки.",
    ),
}
