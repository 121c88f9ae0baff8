/*
 * Persists disconnect stop records and a retry-after deadline as JSON files in a directory named
 * by the SHA-256 hex of owner and device. Each write goes to a synced temporary file that is
 * atomically moved into place, so readers see a whole file. pending() prunes files older than 24
 * hours in every account directory. It then returns the scope's valid, unexpired records sorted by
 * observation time. Retry deadlines are capped at 24 hours from now both when saved and when read.
 */
package com.lansaza.android

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class SupportStopStore(private val directory: File) {
    class Entry(val path: File, val body: String, val observedAt: Instant) {
        fun remove() { path.delete() }
        /**
         * An entry whose observedAt is exactly 24 hours before now already counts as expired.
         */
        fun expired(now: Instant) = !observedAt.isAfter(now.minus(retention))
    }

    fun save(owner: String, device: String, body: String): Entry {
        val json = JSONObject(body)
        val data = body.toByteArray()
        // A body over 8,192 bytes, or one for another device, throws before anything is written.
        require(data.size <= 8_192 && json.getString("deviceId") == device)
        require(json.getString("trigger") == "disconnected")
        // Throws if instanceId is not a UUID; the same value also forms the file name.
        UUID.fromString(json.getString("instanceId"))
        require(json.getLong("sequence") > 0)
        val observedAt = Instant.parse(json.getString("observedAt"))
        val scope = scope(owner, device).also { check(it.mkdirs() || it.isDirectory) }
        // Saving the same instanceId and sequence again replaces the earlier file.
        val final = File(scope, "${UUID.fromString(json.getString("instanceId"))}-" + json.getLong("sequence") + ".json")
        val temporary = File.createTempFile("stop-", ".tmp", scope)
        try {
            FileOutputStream(temporary).use { stream -> stream.write(data); stream.fd.sync() }
            Files.move(temporary.toPath(), final.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (error: Throwable) {
            temporary.delete(); throw error
        }
        temporary.delete()
        return Entry(final, body, observedAt)
    }

    fun pending(owner: String, device: String, now: Instant): List<Entry> {
        val scope = scope(owner, device)
        val cutoff = now.minus(retention)
        // Pruning here uses file modification time rather than observedAt, and it covers every
        // scope.
        directory.listFiles().orEmpty().filter { it.isDirectory }.forEach { account ->
            account.listFiles().orEmpty().forEach { entry ->
                if (Instant.ofEpochMilli(entry.lastModified()) < cutoff) entry.delete()
            }
        }
        return scope.listFiles().orEmpty()
            .filter { it.extension == "json" && it.name != RETRY_AFTER_FILE }
            .mapNotNull { file -> runCatching {
                check(file.length() in 1..8_192)
                val body = file.readText()
                val json = JSONObject(body)
                check(json.getString("trigger") == "disconnected" && json.getString("deviceId") == device)
                Entry(file, body, Instant.parse(json.getString("observedAt")))
            }.getOrNull()?.takeUnless { it.expired(now) } ?: file.delete().let { null } }
            .sortedBy { it.observedAt }
    }

    fun saveRetryAfter(owner: String, device: String, until: Instant, now: Instant) {
        // An until 30 hours ahead is stored as now plus 24 hours.
        val retainUntil = minOf(until, now.plus(retention))
        if (!retainUntil.isAfter(now)) return clearRetryAfter(owner, device)
        val scope = scope(owner, device).also { check(it.mkdirs() || it.isDirectory) }
        val final = File(scope, RETRY_AFTER_FILE)
        val temporary = File.createTempFile("retry-", ".tmp", scope)
        val data = JSONObject().put("until", retainUntil.toString()).toString().encodeToByteArray()
        try {
            FileOutputStream(temporary).use { stream -> stream.write(data); stream.fd.sync() }
            Files.move(temporary.toPath(), final.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (error: Throwable) {
            temporary.delete(); throw error
        }
        temporary.delete()
    }

    fun retryAfter(owner: String, device: String, now: Instant): Instant? {
        val file = File(scope(owner, device), RETRY_AFTER_FILE)
        if (!file.isFile) return null
        val until = runCatching {
            check(file.length() in 1..256); Instant.parse(JSONObject(file.readText()).getString("until"))
        }.getOrNull()
        // A missing value, an unparseable value or one not after now falls through to deleting the
        // file.
        if (until?.isAfter(now) == true) return minOf(until, now.plus(retention))
        file.delete(); return null
    }

    fun clearRetryAfter(owner: String, device: String) { File(scope(owner, device), RETRY_AFTER_FILE).delete() }
    fun clear(owner: String, device: String) { scope(owner, device).deleteRecursively() }
    /**
     * The NUL separator keeps pairs such as ab/c and a/bc from hashing the same text.
     */
    private fun scope(owner: String, device: String) = File(directory, MessageDigest.getInstance("SHA-256").digest("$owner\u0000$device".encodeToByteArray()).joinToString("") { "%02x".format(it) })
    companion object {
        private val retention = Duration.ofHours(24)
        private const val RETRY_AFTER_FILE = "retry-after.json"
    }
}
