/*
 * Robolectric tests that run against a StandInServer on local port 3273. AccountTest checks the
 * AccountRules validators, AccountRepository.configuration parsing, and the AccountModel
 * activation and restore flows. AccountScreenTest drives MainActivity through Compose: sign-in,
 * cancel, sign-out and the failure-report dialog. Each class starts one server for all its tests.
 * savedSession seeds a session on both the server and the app's vault, so a test can begin signed
 * in. Conditions are polled through await until they hold.
 */
package com.lansaza.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lansaza.stub.server.StandInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The lansaza.local property is set before the server starts and cleared after it stops, so it
 * holds only while the server runs.
 */
private fun startServer(): StandInServer = System.setProperty("lansaza.local", "true").let { StandInServer.start(3273) }

private fun stopServer(server: StandInServer) = server.stop().also { System.clearProperty("lansaza.local") }

/** A signed-in state as sign-in leaves it: an account and session on the server, the session record in the app's vault. */
private fun savedSession(server: StandInServer, app: Application, email: String): StandInServer.Session {
    // The account id is "acc_" plus the first 8 characters of a UUID, and the account is
    // registered on the server under that id.
    val account = StandInServer.Account("acc_" + UUID.randomUUID().toString().take(8), email).also { server.accounts[it.id] = it }
    // The token is "app_" plus 32 lowercase hex digits, the shape AccountRules.token accepts
    // below. The session expires an hour from now.
    val session = StandInServer.Session("app_" + UUID.randomUUID().toString().replace("-", ""), account.id, Instant.now().plusSeconds(3600))
    server.sessions[session.token] = session
    // The vault record has the same token, account id and expiry as the server's session, so
    // restore finds them consistent.
    AccountStore(app).write("session", JSONObject().put("token", session.token).put("accountId", account.id)
        .put("expiresAt", session.expires.toString()).put("grantPoll", "0".repeat(64)).toString())
    return session
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        private lateinit var server: StandInServer
        /**
         * One server serves every test in the class. Test state accumulates in it, so assertions
         * look up their own account or session.
         */
        @BeforeClass @JvmStatic fun up() { server = startServer() }
        @AfterClass @JvmStatic fun down() = stopServer(server)
    }

    /**
     * This runs before the app property below, because Kotlin initializes in declaration order.
     */
    init { freshProcess() }

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Every item of [good] passes [rule] and every item of [bad] fails it (items separated by ", "). */
    private fun cases(rule: (String) -> Boolean, good: String, bad: String) {
        // The item itself is the assertion message, so a failure names the case that broke.
        good.split(", ").forEach { assertTrue(it, rule(it)) }
        bad.split(", ").forEach { assertFalse(it, rule(it)) }
    }

    @Test
    fun identityAndAddressRules() {
        // Rejected: 31 digits, uppercase digits, prefix apq_, and 33 digits.
        val token = "app_" + "0123456789abcdef".repeat(2)
        cases(AccountRules::token, token, "app_${"0".repeat(31)}, app_${"A".repeat(32)}, apq_${"0".repeat(32)}, ${token}0")
        // 64 hex characters are accepted; dropping one to 63 fails the grant.
        val poll = "a1".repeat(32)
        val now = Instant.now()
        val url = "${AppEndpoint.origin}/cabinet/qr#$token"
        assertTrue(AccountRules.grant(token, poll, url, now.plusSeconds(180), 2, now))
        // Each alteration fails on its own: a short poll, an extra '#', expiry equal to now,
        // expiry 196 s ahead where 180 s passes, and 3 where 2 passes.
        assertFalse(AccountRules.grant(token, poll.drop(1), url, now.plusSeconds(180), 2, now) || AccountRules.grant(token, poll, "$url#", now.plusSeconds(180), 2, now) ||
            AccountRules.grant(token, poll, url, now, 2, now) || AccountRules.grant(token, poll, url, now.plusSeconds(196), 2, now) ||
            AccountRules.grant(token, poll, url, now.plusSeconds(180), 3, now))
        // Accepted: 8 characters and a 36-character UUID. Rejected: 7, 65, and a dot.
        cases(AccountRules::device, "Ab-9_xyz, ${UUID.randomUUID()}", "Ab-9_xy, ${"a".repeat(65)}, abc.defgh")
        // 10<<24 | 0<<16 | 1<<8 | 2 = 0x0a000102.
        assertEquals(0x0a000102L, AccountRules.ipv4("10.0.1.2"))
        // Leading zeros, octets above 255, wrong octet counts, empty octets and signs are all
        // rejected.
        cases({ AccountRules.ipv4(it) != null }, "0.0.0.0, 255.255.255.255", "256.0.0.1, 01.2.3.4, 1.2.3, 1.2.3.4.5, 1..2.3, 1.2.3.-4")
        cases(AccountRules::privateIp, "10.9.8.7, 172.16.0.1, 172.31.255.255, 192.168.1.1", "172.32.0.1, 11.0.0.1, 192.169.0.1")
        cases(AccountRules::publicIp, "203.0.113.1, 8.8.8.8, 100.128.0.1, 223.255.255.255",
            "10.0.0.1, 127.0.0.1, 0.1.2.3, 169.254.1.1, 100.64.0.1, 100.127.255.255, 224.0.0.1")
        cases(AccountRules::profileDnsIp, "1.1.1.1", "198.18.0.1, 198.19.255.1, 192.0.0.1, 192.0.2.1, 198.51.100.1, 203.0.113.1, 10.0.0.1")
        val encode = Base64.getEncoder()::encodeToString
        // A 32-byte key passes. 31 bytes fail, and so does the valid key with its last two
        // characters replaced by "F=".
        val key = encode(ByteArray(32) { 1 })
        cases(AccountRules::key, key, "${encode(ByteArray(32))}, ${encode(ByteArray(31) { 1 })}, ${key.dropLast(2)}F=")
    }

    @Test
    fun parameterAndProfileRules() {
        // Each item splits at its first '=' into name and value, so "I1=" tests an empty value. H
        // accepts up to 4294967295, 2^32−1. H2=5-10 passes but 10-5 and S2=12-13 fail. Jc stops at
        // 128 and S1 starts at 12.
        cases({ AccountRules.parameter(it.substringBefore('='), it.substringAfter('=')) },
            "Jc=128, Jmin=0, Jmax=65535, S1=12, S4=65535, H1=4294967295, H2=5-10, I1=, I2=<b 0xa1B2><c><t><r 10><rc 5><rd 1234>, " +
                "ContentPaddingAddition=0-65535, RekeyTimeout=1, RandomTrailers=off, DisableCookies=",
            "Jc=129, Jmin=1-2, Jmax=-1, S1=11, S2=12-13, H1=4294967296, H2=10-5, H3=12345678901, I1=<b 0xa>, I2=<r 12345>, I3=<x>, " +
                "RekeyAfterTime=0, RandomTrailers=on, Jd=1, ContentPaddingAddition=65536")
        val client = KeyPair()
        val peer = KeyPair().publicKey.toBase64()
        // Each call builds a new valid response, so each broken case below changes its own copy.
        // valid_until is 60 s ahead.
        fun body() = JSONObject().put("state", "ready").put("device_id", "device-01").put("address", "10.8.0.2")
            .put("valid_until", Instant.now().plusSeconds(60).toString()).put("server", JSONObject().put("id", "eu-1").put("region", "eu")
                .put("endpoint", "203.0.113.1:51820").put("server_public_key", peer).put("header_protection_key", peer).put("mtu", 1280)
                .put("dns", JSONArray().put("1.1.1.1")).put("parameters", JSONObject().put("Jc", "4").put("Jmin", "40").put("Jmax", "70")
                    .put("S1", "15").put("S2", "72").put("S3", "20").put("S4", "14").put("H1", "1").put("H2", "2").put("H3", "3").put("H4", "4-9")))
        // A plain address becomes one /32 interface address.
        val config = AccountRepository.configuration(body(), "device-01", client.privateKey.toBase64())
        assertEquals(listOf("10.8.0.2/32"), config.`interface`.addresses)
        assertEquals("4-9", config.`interface`.parameters["H4"])
        assertEquals("203.0.113.1:51820", config.peers.single().endpoint)
        fun JSONObject.server() = getJSONObject("server")
        fun JSONObject.parameters() = server().getJSONObject("parameters")
        // Each lambda breaks one field of an otherwise valid body. Examples: valid_until 600 s
        // ahead where 60 s passes, mtu 1501 or 1280.5, H1 as a number instead of a string, a
        // missing S4, and an unknown Foo.
        val broken = listOf<JSONObject.() -> Unit>(
            { put("address", "10.8.0.2/24") }, { put("address", "8.8.8.8") }, { put("device_id", "device-02") }, { put("state", "pending") },
            { put("valid_until", Instant.now().plusSeconds(600).toString()) }, { server().put("region", "mars") },
            { server().put("endpoint", "10.0.0.1:51820") }, { server().put("endpoint", "203.0.113.1:0") }, { server().put("mtu", 1501) },
            { server().put("mtu", 1280.5) }, { server().put("dns", JSONArray()) }, { server().put("dns", JSONArray().put("198.18.0.1")) },
            { server().put("server_public_key", "AAAA") }, { parameters().put("Jmin", "80") }, { parameters().put("H1", 1) },
            { parameters().remove("S4") }, { parameters().put("Foo", "1") },
        )
        // The index names which change was wrongly accepted.
        broken.forEachIndexed { i, change ->
            assertTrue("case $i", runCatching { AccountRepository.configuration(body().apply(change), "device-01", client.privateKey.toBase64()) }.isFailure)
        }
    }

    @Test
    fun activationRefusedUnpaidThenBuildsProfileWhenPaid() {
        val session = savedSession(server, app, "paid@example.com")
        val model = AccountModel(app)
        fun ui() = model.state.value
        model.restore()
        await("account loaded") { ui().authenticated && !ui().busy }
        // Signed in, no device registered yet, subscription unpaid.
        assertEquals(AccountPhase.AVAILABLE to Subscription.INACTIVE, ui().phase to ui().subscription)
        // An action is refused while the last operation's job is still ending, so it is repeated until taken.
        fun retry() = await("retry taken") { model.retry(); ui().busy }.also { await("retry done") { !ui().busy } }
        retry()
        // An unpaid activation ends INACTIVE with the access_required code and registers no device
        // on the server.
        assertEquals(AccountPhase.INACTIVE to Subscription.INACTIVE, ui().phase to ui().subscription)
        assertEquals("Подписка не активна. Проверь доступ в кабинете." to "access_required", ui().error to ui().failureCode)
        assertTrue(server.devices.isEmpty())
        // Paid for 30 days, that is 2,592,000 seconds.
        server.accounts.getValue(session.accountId).paidUntil = Instant.now().plusSeconds(30L * 24 * 3600)
        repeat(2) { // the second run re-activates the registered device
            retry()
            assertEquals(AccountUi(AccountPhase.READY, "paid@example.com", true, Subscription.ACTIVE), ui())
        }
        // single() proves both runs used one device record.
        val device = server.devices.values.single()
        // The profile for the same session must match the server's device: its /32 address, its
        // public key and the server endpoint.
        val config = runBlocking { AccountRepository.forApp(app).profile(AppSession(session.token, session.accountId, session.expires)) }
        assertEquals(listOf("${device.address}/32"), config.`interface`.addresses)
        assertEquals(device.publicKey, config.`interface`.keyPair.publicKey.toBase64())
        assertEquals(StandInServer.ENDPOINT, config.peers.single().endpoint)
        assertTrue(config.`interface`.parameters.keys.containsAll(listOf("HeaderProtectionKey", "Jc", "Jmin", "Jmax", "S1", "S4", "H1", "H4")))
    }

    @Test
    fun restoreLoadsSavedSessionAtMostEveryFiveMinutes() {
        val session = savedSession(server, app, "restore@example.com")
        val model = AccountModel(app)
        model.restore()
        await("restored") { model.state.value.authenticated && !model.state.value.busy }
        assertEquals("restore@example.com", model.state.value.name)
        Thread.sleep(1_000) // the operation's job ends; restore() also returns early while it runs
        // Revoked on the server: any further auth/account now answers 401 and signs out.
        server.sessions.remove(session.token)
        // The same model loaded moments ago, so this restore does no load and the revocation goes
        // unnoticed.
        model.restore()
        Thread.sleep(1_500)
        // Runs any pending main-thread work before the check, so a sign-out, had one been posted,
        // would already show.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(model.state.value.authenticated)
        // A new model has no recent load, so its restore calls the server, gets 401 and clears the
        // state down to the error alone.
        val fresh = AccountModel(app)
        fresh.restore()
        await("signed out") { fresh.state.value.error != null }
        assertEquals(AccountUi(error = "Вход устарел. Войди заново."), fresh.state.value)
        // The stored session is also deleted, not only the UI state.
        assertNull(AccountRepository.forApp(app).session())
    }
}

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    companion object {
        private lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun up() { server = startServer() }
        @AfterClass @JvmStatic fun down() = stopServer(server)
    }

    init { freshProcess() }

    /**
     * Launches MainActivity for each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Conditions poll through await: compose.waitUntil never saw the report dialog's ticket appear here.
    private fun shown(text: String, substring: Boolean = false): Boolean {
        compose.waitForIdle()
        return compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openLogin(): String {
        // The first "Войти" opens the sign-in screen, the second starts the browser.
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        compose.onNodeWithText("Вход в аккаунт").assertExists()
        compose.onNodeWithText("Войти").performClick()
        var url: String? = null
        // nextStartedActivity removes the intent it returns, so the first URL seen is cached in
        // url.
        await("browser opened") { (url ?: shadowOf(compose.activity).nextStartedActivity?.dataString.also { url = it }) != null }
        // The QR page carries the login token in its fragment, and the caller takes it after '#'.
        assertTrue(url!!, url!!.startsWith("http://127.0.0.1:3273/cabinet/qr#app_"))
        return url!!
    }

    @Test
    fun signInCancelAndSignOutOnTheAccountScreen() {
        compose.onNodeWithContentDescription("Настройки").performClick()
        val cancelled = openLogin().substringAfter('#')
        await("waiting") { shown("Заверши вход в браузере") }
        // Leaving the waiting screen cancels the grant on the server.
        compose.onNodeWithContentDescription("Назад").performClick()
        await("grant cancelled") { server.grants.values.none { it.token == cancelled } }
        val token = openLogin().substringAfter('#')
        // The connection bypasses any proxy to reach the local server directly.
        val approval = URI("http://127.0.0.1:3273/cabinet/qr/approve").toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
        approval.requestMethod = "POST"
        approval.doOutput = true
        // Plays the browser approving the login; the email's '@' is form-encoded as %40.
        approval.outputStream.use { it.write("token=$token&email=player%40example.com&action=approve".toByteArray()) }
        assertEquals(200, approval.responseCode)
        await("signed in") { shown("Настрой раздачу и нажми Подключиться на главном экране.") }
        // The session is found by the approving email, because sessions from other tests remain on
        // the server.
        val session = server.sessions.values.single { server.accounts.getValue(it.accountId).email == "player@example.com" }
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("player@example.com").assertExists()
        compose.onNodeWithText("Не активна").assertExists()
        // Signing out also revokes the session on the server, as checked next.
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        await("signed out") { !server.sessions.containsKey(session.token) && shown("Вход не выполнен") }
    }

    /** A signed-in account's failure report with one gateway.setup event, shown in the error dialog: the account and report ids. */
    private fun failureDialog(email: String): Pair<String, String> {
        val gateway = ViewModelProvider(compose.activity)[GatewayModel::class.java]
        // The model's own Application: lifecycle's shared AndroidViewModelFactory keeps the first test's one.
        val session = savedSession(server, gateway.getApplication(), email)
        // beginReport returns null without an owner, so !! enforces that a signed-in account
        // exists.
        val id = gateway.diagnostics.beginReport(session.accountId)!!
        gateway.diagnostics.event("gateway.setup", "failed", mapOf("code" to 7L), reportId = id)
        // Dialog state is changed on the UI thread.
        compose.runOnUiThread { gateway.showPreparationFailure("Не удалось подготовить раздачу.", id) }
        return session.accountId to id
    }

    @Test
    fun errorReportSentToSupportShowsTicket() {
        val (account, id) = failureDialog("report@example.com")
        compose.onNodeWithText("Отправить отчет в поддержку").performClick()
        await("ticket shown") { shown("Отчет отправлен в обращение #", substring = true) }
        // The server stores each report under "account/reportId" along with the ticket it issued.
        val (ticket, body) = server.reports.getValue("$account/$id")
        compose.onNodeWithText("Отчет отправлен в обращение #$ticket").assertExists()
        assertEquals("gateway.setup", body.getJSONArray("events").getJSONObject(0).getString("stage"))
    }

    @Test
    fun errorReportSavedToThePickedFile() {
        val id = failureDialog("save@example.com").second
        compose.onNodeWithText("Сохранить отчет").performScrollTo().performClick()
        // The test plays the document picker: it answers the app's request with a file.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File(compose.activity.cacheDir, "picked.json")
        // The result is delivered on the UI thread, as the activity would receive it.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        await("saved") { shown("Отчет сохранен") }
        val report = JSONObject(file.readText())
        // The saved file carries the report id as requestId and the recorded setup event.
        assertEquals(id, report.getString("requestId"))
        assertEquals("gateway.setup", report.getJSONArray("events").getJSONObject(0).getString("stage"))
    }
}
