/*
 * Tests GatewayModel under Robolectric: saving Wi-Fi settings, and the pairing and probe steps of
 * the ADB setup when nothing useful answers. until polls a condition while draining the main
 * looper, so work posted to the main thread can run between checks. signedIn writes a session for
 * an account unique to the instance, and journals reads that account's closed attempts through
 * AndroidJournal's private store. The hung-setup test fills a listening socket's queue so a
 * connect hangs, then lets either the deadline on the main looper or cancel end the attempt.
 */
package com.lansaza.android

import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayModelTest {
    /**
     * Runs before the properties below are initialized, once per test instance.
     */
    init { freshProcess() }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * nanoTime makes the account unique to this instance, so journals() sees only this test's
     * attempts.
     */
    private val account = "gateway-test-${System.nanoTime()}"

    private fun until(done: () -> Boolean) {
        // A 30 s real-time budget.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun signedIn(): GatewayModel {
        // A session whose token is app_ and 32 letters, valid for an hour.
        AccountStore(app).write(
            "session",
            JSONObject().put("token", "app_" + "a".repeat(32)).put("accountId", account)
                .put("expiresAt", Instant.now().plusSeconds(3_600).toString()).toString(),
        )
        return GatewayModel(app)
    }

    /** The closed journals of this account, read from the store AndroidJournal writes. */
    private fun journals(): List<String> {
        // Reads AndroidJournal's private store field by reflection to list pending uploads.
        val store = AndroidJournal::class.java.getDeclaredField("store").apply { isAccessible = true }
        return (store.get(AndroidJournal.get(app)) as ConnectionJournalStore).pending(account).map { it.body }
    }

    @Test
    fun wifiSettingsFollowRulesAndSaveEncrypted() {
        val model = GatewayModel(app)
        until { !model.wifiSettings.value.loading }
        assertFalse(model.wifiSettings.value.saved)
        val file = File(app.noBackupFilesDir, "wifi-settings.enc")
        // The model itself refuses what the rules refuse (MainScreenTest walks each rule's hint).
        listOf(
            WifiSettings("N".repeat(17), "password1"),
            // Nine symbols, but 36 bytes.
            WifiSettings("\uD83D\uDE00".repeat(9), "password1"),
            WifiSettings("Net", "pass123"),
            WifiSettings("Net", "pass word1"),
        ).forEach {
            // Each draft breaks one rule: 17 characters, 36 bytes of name, a 7-character password,
            // a space in the password.
            model.editWifi(it)
            model.saveWifi()
            // A refused save never starts, never marks saved and writes no file.
            assertFalse(model.wifiSettings.value.saving || model.wifiSettings.value.saved || file.exists())
        }
        // 16 Cyrillic letters make 32 UTF-8 bytes; the password is exactly 16 characters.
        val valid = WifiSettings("Ж".repeat(16), "Pa\$\$-word_123456")
        model.editWifi(valid)
        model.saveWifi()
        until { !model.wifiSettings.value.saving }
        assertTrue(model.wifiSettings.value.saved)
        // ISO-8859-1 maps each byte to one char, so contains looks for the raw UTF-8 bytes of each
        // value in the file.
        val stored = String(file.readBytes(), Charsets.ISO_8859_1)
        listOf(valid.name, valid.password).forEach {
            assertFalse(stored.contains(String(it.toByteArray(), Charsets.ISO_8859_1)))
        }
        // An edit after a save clears saved.
        model.editWifi(valid.copy(password = "other-password"))
        assertFalse(model.wifiSettings.value.saved)

        // A new model loads the draft back from the file and marks it saved.
        val reloaded = GatewayModel(app)
        until { !reloaded.wifiSettings.value.loading }
        assertEquals(valid, reloaded.wifiSettings.value.draft)
        assertTrue(reloaded.wifiSettings.value.saved)
    }

    @Test
    fun pairingAndFinishSetupFailWhenNothingAnswers() {
        val model = signedIn()
        val hint = "Введи порт и шестизначный код из настроек Android."
        // Port 0 and a code with a letter both get the input hint without starting work.
        listOf("0" to "123456", "5555" to "12a456").forEach { (port, code) ->
            model.pair(port, code)
            assertEquals(hint, model.state.value.error)
            assertFalse(model.state.value.busy)
        }
        // 70 000 is above the highest TCP port, 65 535.
        model.probe("70000")
        assertEquals("Введи порт подключения из настроек беспроводной отладки.", model.state.value.error)
        assertEquals(Preparation.REQUIRED, model.state.value.preparation)

        // Binds a free port and closes it at once, so connections to it are refused.
        val port = ServerSocket(0).use { it.localPort }
        // Starts a step, checks it is busy at once, waits for the end, then checks the failure,
        // that its report names the stage, and that dismissError clears both error and report id.
        fun fails(start: () -> Unit, message: String, stage: String) {
            start()
            assertTrue(model.state.value.busy)
            until { !model.state.value.busy }
            val state = model.state.value
            assertEquals(Preparation.FAILED, state.preparation)
            assertEquals(message, state.error)
            assertTrue(model.reportBody(state.reportId!!)!!.contains(stage))
            model.dismissError()
            assertNull(model.state.value.error ?: model.state.value.reportId)
        }
        fails({ model.pair("$port", "123456") },
            "Не удалось подготовить телефон. Проверь код, порт и беспроводную отладку.", "connect_failure")
        fails({ model.probe("$port") }, WirelessDebuggingReason.PORT_UNAVAILABLE.playerMessage, "adb_port_unavailable")
        // One closed journal per failed step, with reasons io_failure and adb_port_unavailable.
        val journals = journals()
        assertEquals(2, journals.size)
        assertTrue(journals.any { "\"reason\":\"io_failure\"" in it })
        assertTrue(journals.any { "\"reason\":\"adb_port_unavailable\"" in it })
    }

    @Test
    fun deadlineAndCancelEndAHungSetup() {
        val model = signedIn()
        val looper = shadowOf(Looper.getMainLooper())
        // The server never accepts: once its queue is full, a connect gets no answer and hangs.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val queued = ArrayList<Socket>()
            // Connects until one connect times out after 300 ms; the earlier sockets stay queued,
            // and the check stops the loop past 16.
            while (runCatching { Socket().also(queued::add).connect(server.localSocketAddress, 300) }.isSuccess) {
                check(queued.size < 16)
            }
            fun hang(): AdbBootstrap {
                model.pair("${server.localPort}", "123456")
                // Waits until some thread is blocked in Socket.connect under a
                // PairingConnectionCtx frame, so the pairing is truly hanging.
                until {
                    Thread.getAllStackTraces().values.any { trace ->
                        trace.any { it.className == "java.net.Socket" && it.methodName == "connect" } &&
                            trace.any { it.className.endsWith("PairingConnectionCtx") }
                    }
                }
                return model.active!!
            }

            var bootstrap = hang()
            // The deadline is a delay on the main looper, so its clock is Robolectric's.
            looper.idleFor(Duration.ofSeconds(24))
            assertTrue(model.state.value.busy)
            looper.idleFor(Duration.ofSeconds(1))
            until { model.active == null }
            var state = model.state.value
            assertEquals(Preparation.FAILED, state.preparation)
            assertFalse(state.busy)
            assertEquals("Проверка не завершилась вовремя. Проверь беспроводную отладку и порт.", state.error)
            assertTrue(model.reportBody(state.reportId!!)!!.contains("timeout"))
            // The timed-out bootstrap was closed and refuses further pairing.
            assertThrows(IllegalStateException::class.java) { bootstrap.pair(1, "123456") }

            model.dismissError()
            bootstrap = hang()
            // Cancel resets the state at once, before its cleanup finishes.
            model.cancel()
            state = model.state.value
            assertEquals("Проверка отменена", state.message)
            assertEquals(Preparation.REQUIRED, state.preparation)
            assertFalse(state.busy || state.cancellable)
            // The cancel's own background cleanup closes the bootstrap, then journals the attempt.
            until { journals().any { "\"result\":\"cancelled\"" in it } }
            assertNull(model.state.value.error)
            assertThrows(IllegalStateException::class.java) { bootstrap.pair(1, "123456") }
            queued.forEach(Socket::close)
        }
        // The first, timed-out attempt was journaled too.
        assertTrue(journals().any { "\"result\":\"timeout\"" in it })
    }
}
