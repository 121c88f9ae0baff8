/*
 * Validates bootstrap inputs and throws IllegalArgumentException when they are invalid. Ports must
 * be 1..65535 and pairing codes exactly six digits, and shell arguments are single-quoted.
 */
package com.lansaza.android

object BootstrapContract {
    fun port(text: String): Int =
        text.toIntOrNull()?.takeIf { it in 1..65_535 } ?: throw IllegalArgumentException("port")

    fun pairingCode(text: String): String =
        text.takeIf { it.matches(Regex("[0-9]{6}")) } ?: throw IllegalArgumentException("pairing_code")

    fun shellArgument(value: String): String {
        require('\u0000' !in value && '\n' !in value)
        // Example: it's becomes 'it'"'"'s', closing the quote, adding a double-quoted ', and
        // reopening; NUL and newline are rejected first.
        return "'${value.replace("'", "'\"'\"'")}'"
    }
}
