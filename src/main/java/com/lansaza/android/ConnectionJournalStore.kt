package com.lansaza.android

import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One JSON-lines file per attempt under dir: an owner line, then one event per line. A terminal
 * event closes the attempt, which then waits in pending() until it is acknowledged. Every method
 * locks the store, because AndroidJournal calls it from any thread.
 */
class ConnectionJournalStore(
    private val dir: File,
    private val appVersion: String,
    private val build: Int,
) {
    private class Attempt(val owner: String, var seq: Int = 0, val once: MutableSet<String> = HashSet())

    /** Attempts begun by this process and not closed yet; only these accept events. */
    private val open = HashMap<String, Attempt>()

    /**
     * Closes every attempt a killed process left open with an "interrupted" terminal event. Lines
     * the kill cut short are dropped, and a file without a readable owner is deleted.
     */
    @Synchronized
    fun recoverInterrupted() {
        for (file in files()) {
            if (file.nameWithoutExtension in open) continue
            val journal = read(file)
            if (journal == null) {
                file.delete()
                continue
            }
            val (owner, events) = journal
            val last = events.lastOrNull()
            if (last?.optBoolean("terminal") == true) continue
            val end = event((last?.optInt("seq") ?: 0) + 1, "app", "disconnect", "interrupted", 0, "", true)
            file.writeText(
                (listOf(JSONObject().put("owner", owner)) + events + end).joinToString("\n", postfix = "\n"),
            )
        }
    }

    /**
     * Without an owner nothing begins: a journal no account owns could never be uploaded.
     */
    @Synchronized
    fun begin(owner: String?): String? {
        if (owner == null) return null
        val id = UUID.randomUUID().toString()
        check(dir.mkdirs() || dir.isDirectory)
        file(id).writeText(JSONObject().put("owner", owner).toString() + "\n")
        open[id] = Attempt(owner)
        return id
    }

    @Synchronized
    fun active(id: String) = id in open

    /** A closed attempt is still owned until it is acknowledged. */
    @Synchronized
    fun owns(id: String, owner: String?) =
        owner != null && (open[id]?.owner ?: file(id).takeIf(File::isFile)?.let(::read)?.first) == owner

    /**
     * Events for an attempt that is not open are dropped. A once event is kept only the first time
     * its source, stage and result occur as a once event in the attempt.
     */
    @Synchronized
    fun append(
        id: String,
        source: String,
        stage: String,
        result: String,
        code: Long = 0,
        reason: String = "",
        once: Boolean = false,
        terminal: Boolean = false,
    ) {
        val attempt = open[id] ?: return
        if (once && !attempt.once.add("$source\u0000$stage\u0000$result")) return
        file(id).appendText(event(++attempt.seq, source, stage, result, code, reason, terminal).toString() + "\n")
        if (terminal) open.remove(id)
    }

    /** The account's closed attempts, oldest first; revision is the attempt's event count. */
    @Synchronized
    fun pending(accountId: String): List<JournalUpload> =
        files().sortedBy { it.lastModified() }.mapNotNull { file ->
            val (owner, events) = read(file) ?: return@mapNotNull null
            if (owner != accountId || events.lastOrNull()?.optBoolean("terminal") != true) {
                null
            } else {
                JournalUpload(file.nameWithoutExtension, events.size, body(file.nameWithoutExtension, events))
            }
        }

    @Synchronized
    fun acknowledge(accountId: String, upload: JournalUpload) {
        val file = file(upload.id)
        if (read(file)?.let { it.first == accountId && it.second.size == upload.revision } == true) file.delete()
    }

    /**
     * The oldest events are dropped until the UTF-8 body fits CONNECTION_JOURNAL_BYTES. The terminal
     * event is always last, so it is kept; dropped events show as the gap before the first seq.
     */
    private fun body(id: String, events: List<JSONObject>): String {
        fun from(start: Int) = JSONObject().put("attemptId", id).put("version", appVersion).put("build", build)
            .put("events", JSONArray(events.subList(start, events.size))).toString()
        var excess = from(0).toByteArray().size - CONNECTION_JOURNAL_BYTES
        var start = 0
        // Each dropped event frees its own bytes and the comma after it.
        while (excess > 0 && start < events.lastIndex) excess -= events[start++].toString().toByteArray().size + 1
        return from(start)
    }

    private fun event(
        seq: Int,
        source: String,
        stage: String,
        result: String,
        code: Long,
        reason: String,
        terminal: Boolean,
    ) = JSONObject().put("seq", seq).put("at", Instant.now().toString()).put("source", source)
        .put("stage", stage).put("result", result).put("code", code).put("reason", reason)
        .apply { if (terminal) put("terminal", true) }

    /** Owner and the readable events; null when the file or its owner line cannot be read. */
    private fun read(file: File) = runCatching {
        val lines = file.readLines().filter { it.isNotBlank() }
        JSONObject(lines.first()).getString("owner") to
            lines.drop(1).mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
    }.getOrNull()

    private fun files() = dir.listFiles().orEmpty().filter { it.extension == "jsonl" }
    private fun file(id: String) = File(dir, "$id.jsonl")
}
