/*
 * Builds a fixed 29-byte DNS A query and can append a fixed block plus a 16-byte tag to it.
 * Replies are checked against the query's header and question, then their answers are walked for
 * the first IPv4 address. The profile path and the plain path differ only in how they treat
 * truncation and some error codes.
 */
package com.lansaza.android

import java.io.IOException

internal object DnsProbeWire {
    const val RELAY_TAG_BYTES = 16

    /**
     * id fills the two-byte header id, so it must fit 0..65535.
     */
    fun query(id: Int): ByteArray {
        require(id in 0..0xffff)
        return byteArrayOf(
            (id ushr 8).toByte(), id.toByte(),
            1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            7, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(), 'p'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(),
            3, 'c'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(),
            0,
            0, 1,
            0, 1,
        )
    }

    internal fun markRelayProbe(query: ByteArray, tag: ByteArray): ByteArray {
        // Only an unmarked 29-byte query is accepted, so the block can be appended once; the copy
        // gets byte 11 set from 0 to 1.
        require(tag.size == RELAY_TAG_BYTES && query.size == 29 && query[11] == 0.toByte())
        return (query + byteArrayOf(
            0, 0, 41, 4, 208.toByte(), 0, 0, 0,
            0, 0, 20, 253.toByte(), 233.toByte(), 0, 16,
        ) + tag).also { it[11] = 1 }
    }

    private fun checkEnvelope(query: ByteArray, response: ByteArray) {
        // The reply must echo the id, be a response with opcode zero, carry one question and
        // repeat the query's bytes from offset 12 exactly.
        require(response.size >= query.size && response[0] == query[0] && response[1] == query[1])
        require(response[2].toInt() and 0x80 != 0 && response[2].toInt() and 0x78 == 0)
        require(response[4] == 0.toByte() && response[5] == 1.toByte())
        require(response.copyOfRange(12, query.size).contentEquals(query.copyOfRange(12, query.size)))
    }

    internal fun validateProfile(query: ByteArray, response: ByteArray): ByteArray {
        checkEnvelope(query, response)
        if (response[2].toInt() and 2 != 0) throw IOException("Truncated profile DNS reply")
        // Error code 2 or 5 asks the caller to try another server; any other nonzero code fails in
        // extractAddress.
        if (response[3].toInt() and 0x0f in setOf(2, 5)) throw TryNextServer()
        return extractAddress(query, response)
    }

    fun validate(query: ByteArray, response: ByteArray): ByteArray {
        checkEnvelope(query, response)
        require(response[2].toInt() and 2 == 0)
        return extractAddress(query, response)
    }

    private fun extractAddress(query: ByteArray, response: ByteArray): ByteArray {
        require(response[3].toInt() and 0x0f == 0)
        fun word(offset: Int): Int {
            require(offset >= 0 && offset + 2 <= response.size)
            return response[offset].toInt() and 0xff shl 8 or (response[offset + 1].toInt() and 0xff)
        }
        val answers = word(6)
        require(answers in 1..256)
        // Answers are read from just past the echoed query bytes.
        var position = query.size
        var found: ByteArray? = null
        repeat(answers) {
            // Each offset may be entered once per record, so a pointer loop fails instead of
            // spinning.
            val visited = mutableSetOf<Int>()
            // Record data starts after the name's terminator or its first compression pointer.
            var recordEnd = -1
            while (true) {
                require(position >= 0 && position < response.size && visited.add(position))
                val length = response[position].toInt() and 0xff
                if (length == 0) {
                    if (recordEnd < 0) recordEnd = position + 1
                    break
                }
                position = if (length and 0xc0 == 0xc0) {
                    require(position + 1 < response.size)
                    // A pointer ends the name inline, e.g. C0 0C at offset 29 sets recordEnd to 31
                    // and jumps to offset 12.
                    if (recordEnd < 0) recordEnd = position + 2
                    (length and 0x3f shl 8) or (response[position + 1].toInt() and 0xff)
                } else {
                    require(length in 1..63 && position + length + 1 <= response.size)
                    position + length + 1
                }
            }
            val recordType = word(recordEnd)
            val recordClass = word(recordEnd + 2)
            // The four TTL bytes are skipped, putting the data length at recordEnd + 8.
            val dataLength = word(recordEnd + 8)
            val dataStart = recordEnd + 10
            require(dataStart + dataLength <= response.size)
            // Only the first 4-byte A record of class IN is kept; later records are still
            // bounds-checked.
            if (recordType == 1 && recordClass == 1 && dataLength == 4 && found == null) {
                found = response.copyOfRange(dataStart, dataStart + 4)
            }
            position = recordEnd + 10 + dataLength
        }
        return requireNotNull(found)
    }

    class TryNextServer : IOException("Profile DNS failed or refused")
}
