/*
 * Immutable UI state of a check; the default message equals AwgProbeMessages[0].
 */
package com.lansaza.android

data class AwgProbeUi(
    val running: Boolean = false,
    val message: String = "Проверка еще не запускалась.",
    val error: String? = null,
    val accountFailureCode: String = "",
    val reportId: String? = null,
)
