package com.lansaza.android

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lansaza.stub.server.StandInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Connection journals and support diagnostics sent to the stand-in backend, which takes 2 uploads per account a minute. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass fun startBackend() {
            System.setProperty("lansaza.local", "true")
            // With two uploads a minute, the two journals sent by the first flush of the retry
            // test use up the account's quota, which its throttled case relies on.
            server = StandInServer(3273, uploadsPerMinute = 2).start()
        }

        @JvmStatic @AfterClass fun stopBackend() {
            server.stop()
            // Cleared so that later test classes in the same JVM do not see the local flag.
            System.clearProperty("lansaza.local")
        }
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs before every test, so no test inherits shared state or singletons from an earlier one.
     */
    @Before fun reset() = freshProcess()

    @Test
    fun journalIsUploadedWithTheSessionAndAcknowledged() = runBlocking {
        val session = signIn(AccountRepository.forApp(context), "journal@example.com")
        val journal = AndroidJournal.get(context)!!
        val id = journal.begin(session.accountId)!!
        journal.event(id, "profile", "register", "pending", code = 202)
        journal.finish(id, "ok")
        await("journal received") { server.journals[id] != null }
        val events = server.journals.getValue(id).getJSONArray("events")
        // Only the one recorded event reaches the backend, followed by the disconnect stage
        // written by finish.
        assertEquals(listOf("register", "disconnect"), (0 until events.length()).map { events.getJSONObject(it).getString("stage") })
        // A store opened on the app's journal directory reads what is still pending, so an empty
        // list shows the acknowledged journal was removed.
        await("journal store emptied") { ConnectionJournalStore(File(context.noBackupFilesDir, "connection-journals"), "", 0).pending(session.accountId).isEmpty() }
    }

    @Test
    fun journalSenderRetryRules() = runBlocking {
        val account = StandInServer.Account("acc_retry", "retry@example.com").also { server.accounts[it.id] = it }
        fun session(known: Boolean) = AppSession("app_" + UUID.randomUUID().toString().replace("-", ""), account.id, Instant.now().plusSeconds(600))
            .also { if (known) server.sessions[it.token] = StandInServer.Session(it.token, it.accountId, it.expires) }
        val store = ConnectionJournalStore(File(context.cacheDir, "journals"), "0.2.0-beta.32", 33)
        // Each call yields a closed journal: begin, then a terminal disconnect event.
        fun close() = store.begin(account.id)!!.also { store.append(it, "app", "disconnect", "ok", terminal = true) }
        var current = session(known = true)
        // The session is read through a lambda on every flush, so reassigning current switches
        // tokens between cases.
        val sender = ConnectionJournalSender(store, { current }, SupportHttpTransport(AppEndpoint.url("vpn/connection-journal"), 24_576)::post)
        val sent = listOf(close(), close())
        // A null from flush means nothing is left to retry.
        assertNull(sender.flush())
        assertTrue(sent.all(server.journals::containsKey) && store.pending(account.id).isEmpty())
        // This third journal stays pending through the failing flushes below, and the last check
        // counts it.
        close()
        // A backend failure (500: the session's account is unknown to it) retries in 15 s.
        server.accounts.remove(account.id)
        // flush returns the wait in milliseconds before the next attempt.
        assertEquals(15_000L, sender.flush())
        server.accounts[account.id] = account
        // An unknown token (401) retries in a minute.
        current = session(known = false)
        assertEquals(60_000L, sender.flush())
        // Throttled (429): the reply's retry_after, here under 60 s as the quota was used over a second ago.
        current = session(known = true)
        // Sleeping past a second makes the remaining window, in whole seconds, at most 59.
        Thread.sleep(1_100)
        val delay = sender.flush()!!
        assertTrue("$delay", delay in 1_000L..59_000L && delay % 1_000 == 0L)
        // Nothing was sent while failing or throttled, so only the third journal remains.
        assertEquals(1, store.pending(account.id).size)
    }

    @Test
    fun supportSnapshotsAndPendingDisconnectDeliveredByTheJob() = runBlocking {
        val repository = AccountRepository.forApp(context)
        val session = signIn(repository, "support@example.com")
        server.accounts.getValue(session.accountId).paidUntil = Instant.now().plusSeconds(3_600)
        // Activation binds the device for support uploads.
        repository.profile(session, activate = true)
        // single fails unless activation bound exactly one device to this account.
        val device = server.devices.values.single { it.accountId == session.accountId }.id
        fun delivered(trigger: String) = server.diagnostics.any { it.getString("deviceId") == device && it.getString("trigger") == trigger }
        val diagnostics = Diagnostics.forApp(context)
        assertTrue(diagnostics.supportBegin())
        await("connect delivered") { delivered("connect") }
        // The backend fails (500) on the disconnect: the snapshot stays stored and job 4201 waits out the 5 s backoff.
        val account = server.accounts.remove(session.accountId)!!
        diagnostics.supportStop(null, failed = false)
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // Polled because the upload fails and the job is scheduled off the test thread; the job's
        // minimum latency shows the backoff applied.
        await("backoff scheduled") { scheduler.getPendingJob(SupportUploadJobService.JOB_ID)?.minLatencyMillis == 5_000L }
        val stops = SupportStopStore(File(context.noBackupFilesDir, "support-stops"))
        assertEquals(1, stops.pending(session.accountId, device, Instant.now()).size)
        // Restoring the account makes the backend accept the retried snapshot.
        server.accounts[account.id] = account
        val service = Robolectric.buildService(SupportUploadJobService::class.java).create().get()
        // true from onStartJob means the work continues in the background until the service calls
        // jobFinished.
        assertTrue(service.onStartJob(JobParameters(null, null, SupportUploadJobService.JOB_ID, null, null, null, 0, false, false, false, null, null, null)))
        // The job resumes the upload at once rather than after the backoff.
        await("job finished", 4_000) { shadowOf(service).isJobFinished }
        // No reschedule was requested, as the upload succeeded.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertTrue(delivered("disconnected") && stops.pending(session.accountId, device, Instant.now()).isEmpty())
    }

    private suspend fun signIn(repository: AccountRepository, email: String): AppSession {
        val grant = repository.start()
        val approval = URI.create("${server.origin}/cabinet/qr/approve").toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
        approval.doOutput = true
        approval.outputStream.use { it.write("token=${grant.verification.substringAfter('#')}&email=$email&action=approve".toByteArray()) }
        assertEquals(200, approval.responseCode)
        // The first element of poll's pair is the session; !! fails the test if poll returned
        // null.
        return repository.poll(grant)!!.first
    }
}
