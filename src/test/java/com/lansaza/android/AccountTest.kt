package com.lansaza.android

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lansaza.android.stubs.AndroidKeyStoreProvider
import com.lansaza.stub.server.StandInServer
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

private fun startServer(): StandInServer = System.setProperty("lansaza.local", "true").let { StandInServer.start(3273) }

private fun stopServer(server: StandInServer) {
    server.stop()
    System.clearProperty("lansaza.local")
}

/** A signed-in state as sign-in leaves it: an account and session on the server, the session record in the app's vault. */
private fun savedSession(server: StandInServer, app: Application, email: String): StandInServer.Session {
    val account = StandInServer.Account("acc_" + UUID.randomUUID().toString().take(8), email).also { server.accounts[it.id] = it }
    val session = StandInServer.Session("app_" + UUID.randomUUID().toString().replace("-", ""), account.id, Instant.now().plusSeconds(3600))
    server.sessions[session.token] = session
    AccountStore(app).write("session", JSONObject().put("token", session.token).put("accountId", account.id)
        .put("expiresAt", session.expires.toString()).put("grantPoll", "0".repeat(64)).toString())
    return session
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        private lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun up() { server = startServer() }
        @AfterClass @JvmStatic fun down() = stopServer(server)
    }

    init { AndroidKeyStoreProvider.install() }

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun await(what: String, until: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun identityAndAddressRules() {
        val token = "app_" + "0123456789abcdef".repeat(2)
        assertTrue(AccountRules.token(token))
        listOf("app_" + "0".repeat(31), "app_" + "A".repeat(32), "apq_" + "0".repeat(32), token + "0").forEach { assertFalse(it, AccountRules.token(it)) }
        val poll = "a1".repeat(32)
        val now = Instant.now()
        val url = "${AppEndpoint.origin}/cabinet/qr#$token"
        assertTrue(AccountRules.grant(token, poll, url, now.plusSeconds(180), 2, now))
        assertFalse(AccountRules.grant(token, poll.drop(1), url, now.plusSeconds(180), 2, now))
        assertFalse(AccountRules.grant(token, poll, "$url#", now.plusSeconds(180), 2, now))
        assertFalse(AccountRules.grant(token, poll, url, now, 2, now))
        assertFalse(AccountRules.grant(token, poll, url, now.plusSeconds(196), 2, now))
        assertFalse(AccountRules.grant(token, poll, url, now.plusSeconds(180), 3, now))
        assertTrue(AccountRules.device("Ab-9_xyz") && AccountRules.device(UUID.randomUUID().toString()))
        listOf("Ab-9_xy", "a".repeat(65), "abc.defgh").forEach { assertFalse(it, AccountRules.device(it)) }
        assertEquals(0x0a000102L, AccountRules.ipv4("10.0.1.2"))
        listOf("256.0.0.1", "01.2.3.4", "1.2.3", "1.2.3.4.5", "1..2.3", "1.2.3.-4").forEach { assertNull(it, AccountRules.ipv4(it)) }
        listOf("10.9.8.7", "172.16.0.1", "172.31.255.255", "192.168.1.1").forEach { assertTrue(it, AccountRules.privateIp(it)) }
        listOf("172.32.0.1", "11.0.0.1", "192.169.0.1").forEach { assertFalse(it, AccountRules.privateIp(it)) }
        listOf("203.0.113.1", "8.8.8.8", "100.128.0.1", "223.255.255.255").forEach { assertTrue(it, AccountRules.publicIp(it)) }
        listOf("10.0.0.1", "127.0.0.1", "0.1.2.3", "169.254.1.1", "100.64.0.1", "100.127.255.255", "224.0.0.1").forEach { assertFalse(it, AccountRules.publicIp(it)) }
        assertTrue(AccountRules.profileDnsIp("1.1.1.1"))
        listOf("198.18.0.1", "198.19.255.1", "192.0.0.1", "192.0.2.1", "198.51.100.1", "203.0.113.1", "10.0.0.1").forEach { assertFalse(it, AccountRules.profileDnsIp(it)) }
        val raw = ByteArray(32) { 1 }
        val key = Base64.getEncoder().encodeToString(raw)
        assertTrue(AccountRules.key(key))
        assertFalse(AccountRules.key(Base64.getEncoder().encodeToString(ByteArray(32))))
        assertFalse(AccountRules.key(Base64.getEncoder().encodeToString(raw.copyOf(31))))
        assertFalse(AccountRules.key(key.substring(0, 42) + "F="))
    }

    @Test
    fun parameterAndProfileRules() {
        mapOf("Jc" to "128", "Jmin" to "0", "Jmax" to "65535", "S1" to "12", "S4" to "65535", "H1" to "4294967295", "H2" to "5-10",
            "I1" to "", "I2" to "<b 0xa1B2><c><t><r 10><rc 5><rd 1234>", "ContentPaddingAddition" to "0-65535", "RekeyTimeout" to "1",
            "RandomTrailers" to "off", "DisableCookies" to "").forEach { (name, value) -> assertTrue("$name=$value", AccountRules.parameter(name, value)) }
        mapOf("Jc" to "129", "Jmin" to "1-2", "Jmax" to "-1", "S1" to "11", "S2" to "12-13", "H1" to "4294967296", "H2" to "10-5",
            "H3" to "12345678901", "I1" to "<b 0xa>", "I2" to "<r 12345>", "I3" to "<x>", "RekeyAfterTime" to "0", "RandomTrailers" to "on",
            "Jd" to "1", "ContentPaddingAddition" to "65536").forEach { (name, value) -> assertFalse("$name=$value", AccountRules.parameter(name, value)) }
        val client = KeyPair()
        val peer = KeyPair().publicKey.toBase64()
        fun body() = JSONObject().put("state", "ready").put("device_id", "device-01").put("address", "10.8.0.2")
            .put("valid_until", Instant.now().plusSeconds(60).toString()).put("server", JSONObject().put("id", "eu-1").put("region", "eu")
                .put("endpoint", "203.0.113.1:51820").put("server_public_key", peer).put("header_protection_key", peer).put("mtu", 1280)
                .put("dns", JSONArray().put("1.1.1.1")).put("parameters", JSONObject().put("Jc", "4").put("Jmin", "40").put("Jmax", "70")
                    .put("S1", "15").put("S2", "72").put("S3", "20").put("S4", "14").put("H1", "1").put("H2", "2").put("H3", "3").put("H4", "4-9")))
        val config = AccountRepository.configuration(body(), "device-01", client.privateKey.toBase64())
        assertEquals(listOf("10.8.0.2/32"), config.`interface`.addresses)
        assertEquals("4-9", config.`interface`.parameters["H4"])
        assertEquals("203.0.113.1:51820", config.peers.single().endpoint)
        val broken = listOf<JSONObject.() -> Unit>(
            { put("address", "10.8.0.2/24") }, { put("address", "8.8.8.8") }, { put("device_id", "device-02") },
            { put("state", "pending") }, { put("valid_until", Instant.now().plusSeconds(600).toString()) },
            { getJSONObject("server").put("region", "mars") }, { getJSONObject("server").put("endpoint", "10.0.0.1:51820") },
            { getJSONObject("server").put("endpoint", "203.0.113.1:0") }, { getJSONObject("server").put("mtu", 1501) },
            { getJSONObject("server").put("mtu", 1280.5) }, { getJSONObject("server").put("dns", JSONArray()) },
            { getJSONObject("server").put("dns", JSONArray().put("198.18.0.1")) }, { getJSONObject("server").put("server_public_key", "AAAA") },
            { getJSONObject("server").getJSONObject("parameters").put("Jmin", "80") },
            { getJSONObject("server").getJSONObject("parameters").put("H1", 1) },
            { getJSONObject("server").getJSONObject("parameters").remove("S4") },
            { getJSONObject("server").getJSONObject("parameters").put("Foo", "1") },
        )
        broken.forEachIndexed { i, change ->
            assertTrue("case $i", runCatching { AccountRepository.configuration(body().apply(change), "device-01", client.privateKey.toBase64()) }.isFailure)
        }
    }

    @Test
    fun activationRefusedUnpaidThenBuildsProfileWhenPaid() {
        val session = savedSession(server, app, "paid@example.com")
        val model = AccountModel(app)
        model.restore()
        await("account loaded") { model.state.value.authenticated && !model.state.value.busy }
        // Signed in, no device registered yet, subscription unpaid.
        assertEquals(AccountPhase.AVAILABLE, model.state.value.phase)
        assertEquals(Subscription.INACTIVE, model.state.value.subscription)
        model.retry()
        await("refusal") { !model.state.value.busy }
        assertEquals(AccountPhase.INACTIVE, model.state.value.phase)
        assertEquals("Подписка не активна. Проверь доступ в кабинете.", model.state.value.error)
        assertEquals("access_required", model.state.value.failureCode)
        assertTrue(server.devices.isEmpty())
        server.accounts.getValue(session.accountId).paidUntil = Instant.now().plusSeconds(30L * 24 * 3600)
        repeat(2) { // the second run re-activates the registered device
            model.retry()
            await("activation") { !model.state.value.busy }
            assertEquals(AccountPhase.READY, model.state.value.phase)
            assertEquals(Subscription.ACTIVE, model.state.value.subscription)
            assertNull(model.state.value.error)
        }
        val device = server.devices.values.single()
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
        // Revoked on the server: any further auth/account now answers 401 and signs out.
        server.sessions.remove(session.token)
        model.restore()
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(model.state.value.authenticated)
        val fresh = AccountModel(app)
        fresh.restore()
        await("signed out") { fresh.state.value.error != null }
        assertEquals(AccountUi(error = "Вход устарел. Войди заново."), fresh.state.value)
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

    init { AndroidKeyStoreProvider.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openLogin(): String {
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        compose.onNodeWithText("Вход в аккаунт").assertExists()
        compose.onNodeWithText("Войти").performClick()
        var url: String? = null
        compose.waitUntil(10_000) { (url ?: shadowOf(compose.activity).nextStartedActivity?.dataString.also { url = it }) != null }
        assertTrue(url!!, url!!.startsWith("http://127.0.0.1:3273/cabinet/qr#app_"))
        return url!!
    }

    @Test
    fun signInCancelAndSignOutOnTheAccountScreen() {
        compose.onNodeWithContentDescription("Настройки").performClick()
        val cancelled = openLogin().substringAfter('#')
        compose.waitUntil(10_000) { shown("Заверши вход в браузере") }
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitUntil(10_000) { server.grants.values.none { it.token == cancelled } }
        val token = openLogin().substringAfter('#')
        val approval = URI("http://127.0.0.1:3273/cabinet/qr/approve").toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
        approval.requestMethod = "POST"
        approval.doOutput = true
        approval.outputStream.use { it.write("token=$token&email=player%40example.com&action=approve".toByteArray()) }
        assertEquals(200, approval.responseCode)
        compose.waitUntil(20_000) { shown("Настрой раздачу и нажми Подключиться на главном экране.") }
        val session = server.sessions.values.single()
        assertEquals("player@example.com", server.accounts.getValue(session.accountId).email)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("player@example.com").assertExists()
        compose.onNodeWithText("Не активна").assertExists()
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        compose.waitUntil(10_000) { server.sessions.isEmpty() && shown("Вход не выполнен") }
    }

    @Test
    fun errorReportSentToSupportShowsTicket() {
        val session = savedSession(server, compose.activity.application, "report@example.com")
        val gateway = ViewModelProvider(compose.activity)[GatewayModel::class.java]
        val id = gateway.diagnostics.beginReport(session.accountId)!!
        gateway.diagnostics.event("gateway.setup", "failed", mapOf("code" to 7L), reportId = id)
        compose.runOnUiThread { gateway.showPreparationFailure("Не удалось подготовить раздачу.", id) }
        compose.onNodeWithText("Отправить отчет в поддержку").performClick()
        compose.waitUntil(10_000) { server.reports.isNotEmpty() }
        val (ticket, body) = server.reports.getValue("${session.accountId}/$id")
        compose.waitUntil(10_000) { shown("Отчет отправлен в обращение #$ticket") }
        assertEquals("gateway.setup", body.getJSONArray("events").getJSONObject(0).getString("stage"))
    }
}
