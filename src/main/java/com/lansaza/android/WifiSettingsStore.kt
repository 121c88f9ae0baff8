/*
 * Keeps one WifiSettings value as AES-GCM-encrypted JSON in an AtomicFile, with the AES key held
 * in the Android Keystore. save validates, encrypts with a fresh IV, writes atomically, then reads
 * the file back to confirm it matches. load returns null when no file exists; otherwise it
 * decrypts, parses and revalidates. Both paths hold one shared lock, so loads and saves from any
 * instance run one at a time.
 */
package com.lansaza.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONObject

class WifiSettingsStore(context: Context) {
    /**
     * Under noBackupFilesDir, so Android's automatic backup skips this file.
     */
    private val file =
        AtomicFile(File(context.noBackupFilesDir, "wifi-settings.enc"))
    private val alias =
        "com.lansaza.wifi.settings.v1"

    fun load(): WifiSettings? = synchronized(lock) {
        loadLocked()
    }

    private fun loadLocked(): WifiSettings? {
        val encrypted =
            try {
                file.openRead().use {
                    // Reading one byte past the 4096 limit lets the size check reject an oversized
                    // file instead of silently truncating it.
                    it.readNBytes(4097)
                }
            } catch (_: FileNotFoundException) {
                return null
            }
        // The minimum 30 is the version byte, 12-byte IV, 16-byte GCM tag and at least one
        // ciphertext byte; a bad size or version throws IllegalStateException.
        check(
            encrypted.size in 30..4096 &&
                encrypted[0] == 1.toByte(),
        )
        val cipher =
            Cipher.getInstance("AES/GCM/NoPadding")
        // key(false) fails rather than creating a key, since a new key could never decrypt the
        // existing file.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(false),
            GCMParameterSpec(
                128,
                encrypted.copyOfRange(1, 13),
            ),
        )
        // doFinal verifies the 128-bit tag, so a modified file or different key throws instead of
        // yielding altered data.
        val plain =
            cipher.doFinal(
                encrypted.copyOfRange(
                    13,
                    encrypted.size,
                ),
            )
        val json = JSONObject(plain.toString(Charsets.UTF_8))
        return WifiSettings(
            json.getString("name"),
            json.getString("password"),
        ).also {
            // Data that decrypts but breaks the rules still throws, so callers only receive valid
            // settings.
            check(WifiSettingsRules.valid(it))
        }
    }

    fun save(value: WifiSettings) {
        synchronized(lock) {
            saveLocked(value)
        }
    }

    private fun saveLocked(value: WifiSettings) {
        require(WifiSettingsRules.valid(value))
        val cipher =
            Cipher.getInstance("AES/GCM/NoPadding")
        // Without explicit parameters the provider generates the IV, which the header stores.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key(true),
        )
        check(cipher.iv.size == 12)
        val plain =
            JSONObject()
                .put("name", value.name)
                .put("password", value.password)
                .toString()
                .toByteArray(Charsets.UTF_8)
        // Layout: version byte, 12-byte IV, ciphertext with tag.
        val encrypted =
            byteArrayOf(1) +
                cipher.iv +
                cipher.doFinal(plain)
        // On any write failure failWrite drops the temporary file, leaving the previous contents
        // in place.
        val write = file.startWrite()
        try {
            write.write(encrypted)
            file.finishWrite(write)
        } catch (error: Exception) {
            file.failWrite(write)
            throw error
        }
        // Decrypting what was just written confirms the stored bytes round-trip to the exact
        // value.
        check(loadLocked() == value)
    }

    /**
     * Returns the key already under alias; only when create is true does a missing key lead to
     * generating a new AES-GCM key there.
     */
    private fun key(create: Boolean): SecretKey {
        val store =
            KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        (store.getKey(alias, null) as? SecretKey)?.let {
            return it
        }
        check(create)
        val generator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_NONE,
                ).build(),
        )
        return generator.generateKey()
    }

    private companion object {
        // Shared by all instances, since they use the same file and key.
        val lock = Any()
    }
}
