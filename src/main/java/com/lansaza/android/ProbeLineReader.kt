/*
 * Reads a stream line by line and returns the text after the probe prefix on the first line that
 * has it. It fails if the stream ends first or the byte limit runs out.
 */
package com.lansaza.android

import java.io.ByteArrayOutputStream
import java.io.InputStream

object ProbeLineReader {
    private const val PrefixText = "LANSAZA_PROBE="
    private const val MaxLeadingBytes = 16 * 1024

    fun read(input: InputStream): String {
        val bytes = ByteArrayOutputStream()
        // The limit counts every byte read across all skipped lines, newlines included.
        repeat(MaxLeadingBytes) {
            val byte = input.read()
            if (byte < 0) error("missing_probe_line")
            if (byte != '\n'.code) {
                bytes.write(byte)
            } else {
                // A trailing carriage return is removed so that CRLF output still matches the
                // prefix.
                val line = bytes.toString("UTF-8").trimEnd('\r')
                if (line.startsWith(PrefixText)) return line.removePrefix(PrefixText)
                bytes.reset()
            }
        }
        error("probe_output_limit")
    }
}
