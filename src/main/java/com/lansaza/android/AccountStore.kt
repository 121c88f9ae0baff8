/*
 * Persists small strings as AES-GCM encrypted files in the no-backup directory, with the key held
 * in the Android Keystore. Each file stores a version byte, the 12-byte IV and the ciphertext, and
 * the file name is bound in as associated data. One process-wide lock serializes read, write,
 * clear and replace; because synchronized is reentrant, replace can call the others to compare and
 * swap as one step.
 */
package com.lansaza.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets.UTF_8

class AccountStore(context: Context) : AccountVault {
    companion object {
        /**
         * Companion-level, so every AccountStore instance in the process shares it.
         */
        private val lock = Any()
    }

    private val directory = File(context.noBackupFilesDir, "account").apply { check(isDirectory || mkdir()) }
    private val alias = "com.lansaza.account.v1"
    private fun file(name: String): AtomicFile {
        // Rejects any name except session, pending or device_ followed by 64 hex digits.
        require(Regex("session|pending|device_[0-9a-f]{64}").matches(name))
        return AtomicFile(File(directory, name + ".enc"))
    }

    private fun key(requireExisting: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // read passes true, so a missing key throws here rather than generating a new one.
        check(!requireExisting)
        return KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
            init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build())
        }.generateKey()
    }

    override fun read(name: String): String? = synchronized(lock) {
        val data = try {
            // Reads one byte past the limit so an oversized file fails the size check below.
            file(name).openRead().use { it.readNBytes(16_385) }
        } catch (_: FileNotFoundException) {
            return null
        }
        // 30 bytes is the version byte, 12-byte IV and 16-byte tag plus at least one ciphertext
        // byte.
        check(data.size in 30..16_384 && data[0].toInt() == 1)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(true), GCMParameterSpec(128, data.copyOfRange(1, 13)))
        // A file copied under another name fails tag verification because the name is the
        // associated data.
        cipher.updateAAD(name.toByteArray(UTF_8))
        String(cipher.doFinal(data.copyOfRange(13, data.size)), UTF_8)
    }

    override fun write(name: String, value: String) = synchronized(lock) {
        // 8192 plaintext bytes plus 29 bytes of overhead stays within read's 16384 limit.
        require(value.toByteArray(UTF_8).size <= 8192)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(false))
        cipher.updateAAD(name.toByteArray(UTF_8))
        check(cipher.iv.size == 12)
        // Layout: version byte, 12-byte IV, GCM ciphertext with tag.
        val data = byteArrayOf(1) + cipher.iv + cipher.doFinal(value.toByteArray(UTF_8))
        val target = file(name)
        val output = target.startWrite()
        try {
            output.write(data)
            target.finishWrite(output)
        } catch (error: Exception) {
            target.failWrite(output)
            throw error
        }
        // Reads back under the same lock to confirm the file decrypts to the value written.
        check(read(name) == value)
    }

    override fun clear(name: String) {
        synchronized(lock) {
            file(name).delete()
            check(!file(name).baseFile.exists())
        }
    }

    override fun replace(name: String, expected: String, value: String?): Boolean = synchronized(lock) {
        // A missing file reads as null and never equals expected; a null value deletes instead of
        // writing.
        if (read(name) != expected) return false
        if (value == null) clear(name) else write(name, value)
        true
    }
}
