/*
 * Exercises ConnectionJournalStore on a temporary directory: an attempt begins for an account,
 * collects events until a terminal one closes it, and only then becomes a pending upload for that
 * account. A second store over the same directory stands for a restarted process, which needs
 * recoverInterrupted to close attempts left open. The first test also sends the upload through
 * ConnectionJournalSender and SupportHttpTransport to StandInServer, which records it by attempt
 * id. The last test fills an attempt past CONNECTION_JOURNAL_BYTES to check which events the size
 * bound keeps.
 */
package com.lansaza.android

import com.lansaza.stub.server.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The store on a plain JVM (android-all's org.json), its uploads sent to the stand-in backend. */
class ConnectionJournalStoreTest {
    companion object {
        private lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun up() { System.setProperty("lansaza.local", "true"); server = StandInServer.start(3273) }
        @AfterClass @JvmStatic fun down() { server.stop(); System.clearProperty("lansaza.local") }
    }

    /**
     * A new directory per test instance, so each test starts with no attempts; store() builds
     * further stores over it.
     */
    private val dir = Files.createTempDirectory("journal").toFile()
    private fun store() = ConnectionJournalStore(dir, "0.2.0-beta.32", 33)
    private fun events(upload: JournalUpload) = JSONObject(upload.body).getJSONArray("events")

    @Test
    fun finishedAttemptIsOneUploadOfItsAccountUntilSent() {
        val store = store()
        // Without an account begin gives no attempt.
        assertNull(store.begin(null))
        val id = store.begin("acc")!!
        assertTrue(store.active(id) && store.owns(id, "acc") && !store.owns(id, "other"))
        store.append(id, "app", "vpn_permission", "begin")
        // With once set, the second identical event is dropped, so dns_query appears a single
        // time.
        repeat(2) { store.append(id, "traffic", "dns_query", "ok", once = true) }
        // Positional value 5 and reason io_failure.
        store.append(id, "system", "awg.tun", "error", 5, "io_failure")
        // An attempt still open is not yet pending.
        assertTrue(store.pending("acc").isEmpty())
        store.append(id, "app", "disconnect", "error", reason = "permission_failure", terminal = true)
        // Events after the terminal one are ignored; late is absent from the stage list.
        store.append(id, "app", "late", "ok")
        assertFalse(store.active(id))
        val upload = store.pending("acc").single()
        assertEquals(id, JSONObject(upload.body).getString("attemptId"))
        assertEquals(listOf("vpn_permission", "dns_query", "awg.tun", "disconnect"),
            (0 until events(upload).length()).map { events(upload).getJSONObject(it).getString("stage") })
        assertTrue(events(upload).getJSONObject(3).getBoolean("terminal"))
        assertTrue(store.pending("other").isEmpty())
        // Acknowledging under another account leaves the upload pending.
        store.acknowledge("other", upload)
        assertEquals(listOf(upload), store.pending("acc"))

        // ConnectionJournalSender posts it with the account's bearer and acknowledges the 204.
        val account = StandInServer.Account("acc", "player@example.com").also { server.accounts[it.id] = it }
        val session = AppSession("app_" + UUID.randomUUID().toString().replace("-", ""), account.id, Instant.now().plusSeconds(600))
        server.sessions[session.token] = StandInServer.Session(session.token, account.id, session.expires)
        // Posts to the vpn/connection-journal endpoint with the same byte cap the store uses.
        val transport = SupportHttpTransport(AppEndpoint.url("vpn/connection-journal"), CONNECTION_JOURNAL_BYTES)
        // The sender takes the session from the lambda; flush returning null goes with the upload
        // reaching the server.
        assertNull(runBlocking { ConnectionJournalSender(store, { session }, transport::post).flush() })
        assertEquals(upload.body, server.journals.getValue(id).toString())
        assertTrue(store.pending("acc").isEmpty())
        // After acknowledgement the store no longer holds the attempt for the account.
        assertFalse(store.owns(id, "acc"))
    }

    @Test
    fun recoverInterruptedClosesAttemptLeftOpen() {
        val killed = store()
        val id = killed.begin("acc")!!
        killed.append(id, "app", "vpn_permission", "begin")
        // The fragment has no closing brace, so the last line is not valid JSON.
        File(dir, "$id.jsonl").appendText("{\"seq\":2,\"at\":\"20") // a write cut short by the kill
        val store = store()
        // A fresh store neither treats the old attempt as active nor uploads it before recovery.
        assertFalse(store.active(id))
        assertTrue(store.pending("acc").isEmpty())
        store.recoverInterrupted()
        val events = events(store.pending("acc").single())
        // The cut-short line is discarded and recovery writes its own disconnect with seq 2,
        // giving two events.
        assertEquals(2, events.length())
        val end = events.getJSONObject(1)
        assertEquals(listOf(2, "disconnect", "interrupted", true), listOf(end["seq"], end["stage"], end["result"], end["terminal"]))
    }

    @Test
    fun sizeBoundDropsOldestAndKeepsTerminal() {
        val store = store()
        val id = store.begin("acc")!!
        // The é takes two bytes in UTF-8, so each event is larger in bytes than in characters; 2
        // 000 of them overflow the cap.
        repeat(2_000) { store.append(id, "system", "gateway.relay_nonfatal.udp_send", "pending", it.toLong(), "io_failure/é") }
        store.append(id, "app", "disconnect", "timeout", reason = "timeout", terminal = true)
        val upload = store.pending("acc").single()
        val size = upload.body.toByteArray().size
        // The body, measured in UTF-8 bytes, ends within 200 bytes under the cap.
        assertTrue(size in CONNECTION_JOURNAL_BYTES - 200..CONNECTION_JOURNAL_BYTES)
        val events = events(upload)
        assertEquals(2_001, events.getJSONObject(events.length() - 1).getInt("seq"))
        assertTrue(events.getJSONObject(events.length() - 1).getBoolean("terminal"))
        // Kept events form a contiguous tail: with 500 kept, the first seq is 2 001 - 500 + 1 = 1
        // 502.
        assertEquals(2_001 - events.length() + 1, events.getJSONObject(0).getInt("seq"))
    }
}
