/*
 * Starts AwgProbeService through Robolectric with AWG_PROBE_START intents and checks how each run
 * ends in AwgProbe.state, GatewayShare.state and the service's own stop records. Helpers seed a
 * session in AccountStore, start the service with start id 1, and poll in real time until it stops
 * itself. AwgProbeServiceTest serves StandInServer on port 3273; AwgProbeServiceStopTest binds the
 * same port to a socket that closes every connection, so runs stay alive long enough for STOP and
 * ProbeDeadline. Each test begins with freshProcess, since the state flows checked here are read
 * from shared objects.
 */
package com.lansaza.android

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.lansaza.stub.server.StandInServer
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

private const val START = "com.lansaza.android.AWG_PROBE_START"

/** The session record sign-in leaves in the app's vault. */
private fun saveSession(accountId: String): AppSession {
    // A token of app_ plus the 32 hex digits of a random UUID, valid for an hour; the record is
    // returned so tests can register the same session with the server.
    val session = AppSession("app_" + UUID.randomUUID().toString().replace("-", ""), accountId, Instant.now().plusSeconds(3600))
    // Stored under the key session as JSON, the expiry in the ISO-8601 form Instant.toString
    // gives.
    AccountStore(ApplicationProvider.getApplicationContext()).write("session", JSONObject().put("token", session.token)
        .put("accountId", accountId).put("expiresAt", session.expires.toString()).put("grantPoll", "0".repeat(64)).toString())
    return session
}

private fun startService(intent: Intent) =
    Robolectric.buildService(AwgProbeService::class.java, intent).create().startCommand(0, 1)

/** Waits for the session's end, then checks that it stopped the service and left the foreground. */
private fun awaitStopped(service: ServiceController<AwgProbeService>, startId: Int = 1) {
    // A 20 s wall-clock budget polled every 20 ms; on timeout the failure shows the probe state at
    // that moment.
    val end = System.currentTimeMillis() + 20_000
    while (!shadowOf(service.get()).isStoppedBySelf) {
        check(System.currentTimeMillis() < end) { "service still running: ${AwgProbe.state.value}" }
        Thread.sleep(20)
    }
    assertFalse(AwgProbe.state.value.running)
    // stopSelfId shows which start id the service stopped with; after a STOP command it must be
    // the later id, not 1.
    assertEquals(startId, shadowOf(service.get()).stopSelfId)
    assertTrue(shadowOf(service.get()).isForegroundStopped)
}

private fun assertProbe(message: String, failed: Boolean) {
    assertEquals(message, AwgProbe.state.value.message)
    // error equals the message only for a failed run; otherwise it must be null.
    assertEquals(message.takeIf { failed }, AwgProbe.state.value.error)
}

/** AWG_PROBE_START with the stand-in backend: the run ends where Robolectric gives no tunnel interface. */
@RunWith(RobolectricTestRunner::class)
class AwgProbeServiceTest {
    companion object {
        private lateinit var server: StandInServer
        /**
         * Port 3273 is also the one AwgProbeServiceStopTest binds with its dropping socket.
         */
        @BeforeClass @JvmStatic fun up() { System.setProperty("lansaza.local", "true"); server = StandInServer.start(3273) }
        @AfterClass @JvmStatic fun down() { server.stop(); System.clearProperty("lansaza.local") }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun reset() = freshProcess()

    @Test
    fun checkWithoutSessionAsksToSignInAndIsRefusedBesideAnotherVpn() {
        awaitStopped(startService(Intent(START)))
        // The exact text HandleProbeError takes for an expired sign-in; without an account there is no report.
        assertEquals(AwgProbeUi(message = "Вход устарел. Войди заново.", error = "Вход устарел. Войди заново."), AwgProbe.state.value)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network TRANSPORT_VPN; the next run then stops with message 8 as a
        // failure.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        awaitStopped(startService(Intent(START)))
        assertProbe(AwgProbeMessages[8], true)
    }

    @Test
    fun checkAndShareWithProfileStopAtTheTunnel() {
        // A random account id, paid for the next hour.
        val account = StandInServer.Account("acc_" + UUID.randomUUID().toString().take(8), "player@example.com")
            .apply { paidUntil = Instant.now().plusSeconds(3600) }
        server.accounts[account.id] = account
        val session = saveSession(account.id)
        server.sessions[session.token] = StandInServer.Session(session.token, account.id, session.expires)
        // device returns JSON whose id and publicKey are copied into the server's device table
        // with region eu and address 10.8.0.2.
        val device = AccountRepository.forApp(app).device(session)
        server.devices[device.getString("id")] =
            StandInServer.Device(device.getString("id"), account.id, device.getString("publicKey"), "eu", "10.8.0.2")

        awaitStopped(startService(Intent(START)))
        // Message 7 is where this run stops, and it still leaves a report id.
        assertProbe(AwgProbeMessages[7], true)
        assertTrue(AwgProbe.state.value.reportId != null)

        // A share brings the journal attempt MainActivity opened for it; its report is that attempt.
        val journal = AndroidJournal.get(app)!!
        val attempt = journal.begin(account.id)!!
        // Port 40 000, the share flag and the journal attempt id go in as extras.
        val share = startService(Intent(START).putExtra("gateway_port", 40_000).putExtra("share", true).putExtra("attempt", attempt))
        // GatewayShare reads running straight after startCommand, before the run ends.
        assertEquals(GatewayShareUi(running = true), GatewayShare.state.value)
        awaitStopped(share)
        assertProbe(AwgProbeMessages[7], true)
        assertEquals(attempt, AwgProbe.state.value.reportId)
        // Ending the run resets GatewayShare and closes the journal attempt it was given.
        assertEquals(GatewayShareUi(), GatewayShare.state.value)
        assertFalse(journal.active(attempt))
    }
}

/**
 * A backend that drops every request keeps the profile fetch retrying (1 s, then 2 s), so the
 * session is still running when STOP or the deadline comes.
 */
@RunWith(RobolectricTestRunner::class)
class AwgProbeServiceStopTest {
    companion object {
        private lateinit var dropping: ServerSocket
        @BeforeClass @JvmStatic fun up() {
            System.setProperty("lansaza.local", "true")
            dropping = ServerSocket(3273, 50, InetAddress.getLoopbackAddress())
            // Each accepted connection is closed at once; runCatching absorbs the exception accept
            // throws once down closes the socket, and the loop then sees isClosed.
            thread(isDaemon = true) { while (!dropping.isClosed) runCatching { dropping.accept().close() } }
        }
        @AfterClass @JvmStatic fun down() { dropping.close(); System.clearProperty("lansaza.local") }
    }

    @Before fun reset() = freshProcess()

    @Test
    fun stopAndDeadlineEndTheSession() {
        saveSession("acc_stop")
        // STOP right behind START, before the session has run at all.
        val stopped = startService(Intent(START))
        // Start id 2 carries the STOP action to the same service instance, so the stop must report
        // id 2.
        stopped.withIntent(Intent("com.lansaza.android.AWG_PROBE_STOP")).startCommand(0, 2)
        awaitStopped(stopped, 2)
        // Message 4 ends a stopped run that does not count as a failure.
        assertProbe(AwgProbeMessages[4], false)

        val timed = startService(Intent(START))
        // The dropping backend keeps the session running; a quick refusal could already have ended it.
        assertTrue(AwgProbe.state.value.running)
        runTest {
            // runTest skips delays on virtual time: with 0 the deadline call returns at 45 000 ms.
            ProbeDeadline(0, timed.get())()
            assertEquals(45_000L, currentTime)
        }
        // The deadline marked the service as timed out, which ends the run with message 5 as a
        // failure.
        assertTrue(timed.get().timedOut)
        awaitStopped(timed)
        assertProbe(AwgProbeMessages[5], true)
        runTest {
            // With 40 000 the same call returns at 90 000 ms of virtual time, after the service
            // has already stopped.
            ProbeDeadline(40_000, timed.get())()
            assertEquals(90_000L, currentTime)
        }
    }
}
