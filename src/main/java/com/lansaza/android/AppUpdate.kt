/*
 * Checks a server manifest for a newer app build, downloads that APK into the cache and hands it
 * to the system installer. AppUpdate.parse validates the manifest fields, and check returns the
 * parsed update. download takes that update, streams the APK while hashing it, and verifies the
 * signer and version against the installed package before moving the file to a fixed name.
 * installer wraps the returned file in a FileProvider view intent. Both network calls go through
 * request, which refuses redirects and any non-200 response.
 */
package com.lansaza.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

/**
 * Computed on each read, so it follows AppEndpoint.local at the moment of use.
 */
val ANDROID_UPDATE_ORIGIN: String get() = "${AppEndpoint.origin}/downloads/android/beta"
/**
 * check reads one byte past this cap to tell an oversized manifest from one exactly at the limit.
 */
private const val MAX_MANIFEST_BYTES = 4096
/**
 * 128 × 1024 × 1024 = 134,217,728 bytes, the upper bound that parse accepts for size.
 */
private const val MAX_APK_BYTES = 128L * 1024L * 1024L
private const val UPDATE_APK_MIME = "application/vnd.android.package-archive"

data class AppUpdate(
    val versionName: String,
    val versionCode: Long,
    val sha256: String,
    val size: Long,
) {
    val apkUrl: String get() = "$ANDROID_UPDATE_ORIGIN/app-$versionName-arm64.apk"

    companion object {
        /**
         * Returns null instead of throwing on any missing, wrongly typed or out-of-range field.
         * versionCode and size must be integral JSON numbers, so a double such as 5.0 fails the
         * Int/Long checks.
         */
        fun parse(json: JSONObject, installedVersion: Long): AppUpdate? {
            val versionName = json.opt("versionName") as? String ?: return null
            val versionCode = json.opt("versionCode")
            val size = json.opt("size")
            val sha256 = json.opt("sha256") as? String ?: return null
            if (versionCode !is Int && versionCode !is Long) return null
            if (size !is Int && size !is Long) return null
            val code = (versionCode as Number).toLong()
            val bytes = (size as Number).toLong()
            // "1.4.2-beta.3" passes but "1.4" or "1.4.2-rc.1" does not. The hash must be 64
            // lowercase hex characters, matching the format download produces. The code must
            // exceed installedVersion and fit in an Int.
            if (!Regex("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}(?:-beta\\.[0-9]{1,6})?").matches(versionName) ||
                !Regex("[0-9a-f]{64}").matches(sha256) ||
                bytes !in 1..MAX_APK_BYTES ||
                code <= installedVersion ||
                code > Int.MAX_VALUE) return null
            return AppUpdate(versionName, code, sha256, bytes)
        }
    }
}

class AppUpdateClient(private val context: Context) {
    /**
     * parse gets 0L here, so it rejects only non-positive codes. The later comparison with
     * BuildConfig.VERSION_CODE turns an up-to-date manifest into null rather than an error.
     */
    suspend fun check(): AppUpdate? = runInterruptible(Dispatchers.IO) {
        request("$ANDROID_UPDATE_ORIGIN/update.json") { connection ->
            val body = connection.inputStream.use { it.readNBytes(MAX_MANIFEST_BYTES + 1) }
            // If 4097 bytes came back, the body exceeds 4096 and is refused before parsing.
            if (body.size > MAX_MANIFEST_BYTES) throw IOException("Update manifest exceeds limit")
            AppUpdate.parse(JSONObject(String(body, Charsets.UTF_8)), 0L)
                ?: throw IOException("Invalid update manifest")
        }.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }

    /**
     * The APK goes to a uniquely named temp file and is renamed to update.apk only after the
     * length, hash and package checks pass. The finally block removes the temp file on failure and
     * has nothing left to delete after a successful rename.
     */
    suspend fun download(update: AppUpdate): File = runInterruptible(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val temporary = File.createTempFile("update-", ".apk", dir)
        val target = File(dir, "update.apk")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            request(update.apkUrl) { connection ->
                connection.contentLengthLong.takeIf { it >= 0 }?.let { if (it != update.size) throw IOException("Unexpected APK length") }
                var total = 0L
                connection.inputStream.use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            // runInterruptible interrupts this thread on cancellation, and this
                            // check ends the copy between reads.
                            if (Thread.currentThread().isInterrupted) throw InterruptedException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The running total is checked before writing, so a server cannot push
                            // more than the manifest size to disk.
                            if (total > update.size) throw IOException("APK exceeds expected length")
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        if (total != update.size) throw IOException("Incomplete APK")
                    }
                }
                // Formats each byte as two lowercase hex digits, so the result compares directly
                // with the manifest hash.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (actual != update.sha256) throw IOException("APK checksum mismatch")
            }
            verifyPackage(temporary, update)
            if (!temporary.renameTo(target)) throw IOException("Could not save update")
            target
        } finally {
            temporary.delete()
        }
    }

    /**
     * The authority must match a FileProvider declared as packageName + ".updates". The read grant
     * lets the installer open the content URI.
     */
    fun installer(apk: File): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, UPDATE_APK_MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * singleOrNull yields null for several signers, so both the installed app and the archive must
     * have exactly one signer, and the two must be equal. The archive must also share the package
     * name, match the manifest's version code and name, and have a version code above the
     * installed one.
     */
    private fun verifyPackage(apk: File, update: AppUpdate) {
        val pm = context.packageManager
        val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
        val installed = pm.getPackageInfo(context.packageName, flags)
        val staged = pm.getPackageArchiveInfo(apk.absolutePath, flags)
        val installedSigner = installed.signingInfo?.apkContentsSigners?.singleOrNull()
        val stagedSigner = staged?.signingInfo?.apkContentsSigners?.singleOrNull()
        if (installedSigner == null || staged == null || stagedSigner != installedSigner ||
            staged.packageName != context.packageName ||
            staged.longVersionCode != update.versionCode ||
            staged.versionName != update.versionName ||
            staged.longVersionCode <= installed.longVersionCode) throw IOException("Invalid update package")
    }

    private fun <T> request(url: String, block: (HttpURLConnection) -> T): T {
        // Throws IllegalStateException if a default cookie handler is installed, so these requests
        // carry no cookie store.
        check(CookieHandler.getDefault() == null)
        val configure: (HttpURLConnection) -> Unit = {
            it.instanceFollowRedirects = false
            it.readTimeout = 12_000
            it.useCaches = false
        }
        // A local origin is plain HTTP, as in AccountApi.
        val connection = if (AppEndpoint.local) {
            (URI.create(url).toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection).also { configure(it); it.connect() }
        } else connectFirstPartyHttps({ URI.create(url).toURL().openConnection(Proxy.NO_PROXY) as HttpsURLConnection }, configure = configure)
        // disconnect runs even when block throws, and only after block has consumed the stream.
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Update endpoint unavailable")
            return block(connection)
        } finally {
            connection.disconnect()
        }
    }
}
