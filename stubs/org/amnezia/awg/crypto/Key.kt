// Stands in for AmneziaWG's org.amnezia.awg.crypto.Key and KeyPair, which no registry serves: real
// Curve25519 (X25519) keys, computed with Bouncy Castle.
package org.amnezia.awg.crypto

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc7748.X25519

/** A 32-byte key. */
class Key internal constructor(internal val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    fun toHex(): String = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        /** Throws IllegalArgumentException unless the text is the Base64 of exactly 32 bytes. */
        @JvmStatic
        fun fromBase64(str: String): Key {
            val bytes = Base64.getDecoder().decode(str)
            require(bytes.size == 32 && str.length == 44) { "Key is not 32 bytes of Base64" }
            return Key(bytes)
        }
    }
}

/** The public key is derived from the private key; with no argument a new private key is made. */
class KeyPair(val privateKey: Key) {
    constructor() : this(Key(ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }))

    val publicKey: Key = Key(ByteArray(32).also { X25519.generatePublicKey(privateKey.bytes, 0, it, 0) })
}
