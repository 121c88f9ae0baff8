/*
 * Drives the app-update flow against a StandInServer whose offered release the tests swap between
 * steps. updatePromptAtStartAndFromSettings walks the UI: the startup prompt, the detour to the
 * unknown-sources settings while installs are not allowed, a refused download, then the settings
 * check against an older and a newer build. downloadChecksAndInstallerUri calls AppUpdateClient
 * directly, serving altered bytes under the checked release to reach each refusal, then builds the
 * installer intent. The server and the lansaza.local property live for the whole class, while the
 * release rule resets the offered build before each activity launch.
 */
package com.lansaza.android

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lansaza.stub.server.StandInServer
import com.lansaza.stub.server.StandInServer.Release
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    companion object {
        private lateinit var server: StandInServer
        /**
         * 5 000 bytes whose values cycle through the byte range, since toByte wraps: index 256
         * gives 0 again; the tests serve it as the APK body.
         */
        private val apk = ByteArray(5_000) { it.toByte() }

        /**
         * Runs once for the class, so every test shares this server and changes its release field
         * between steps.
         */
        @JvmStatic @BeforeClass fun startBackend() {
            System.setProperty("lansaza.local", "true")
            server = StandInServer.start()
        }

        @JvmStatic @AfterClass fun stopBackend() {
            server.stop()
            System.clearProperty("lansaza.local")
        }
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so freshProcess runs
     * before either rule below is created, once per test instance.
     */
    init { freshProcess() }

    // update.json names build 34 when the activity starts.
    @get:Rule(order = 0)
    val release = TestRule { base, _ -> base.also { server.release = Release("0.2.0-beta.33", 34, apk) } }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun updatePromptAtStartAndFromSettings() {
        shown("Доступно обновление")
        compose.onNodeWithText("Версия 0.2.0-beta.33").assertExists()
        val packages = shadowOf(compose.activity.packageManager)
        // With installs not allowed, the next click opens the system screen for this package
        // instead of downloading.
        packages.setCanRequestPackageInstalls(false)
        compose.onNodeWithText("Скачать и установить").performClick()
        compose.onNodeWithText("Разреши установку для «Го катку?», затем вернись сюда.").assertExists()
        // nextStartedActivity removes the intent it returns, so the later assertNull sees only
        // intents started after this one.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:com.lansaza.android", started.dataString)
        // Size and SHA-256 pass, but Robolectric parses no APK (getPackageArchiveInfo gives null), so
        // the package check refuses the file and no installer opens.
        packages.setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Скачать и установить").performClick()
        shown("Не удалось скачать или открыть обновление. Попробуй еще раз.")
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        compose.onNodeWithText("Позже").performClick()
        // Build 34 prompted and build 33 does not, so the app compares against build 33; 35 below
        // must prompt again.
        server.release = Release("0.2.0-beta.32", 33, apk)
        compose.onNodeWithContentDescription("Настройки").performClick()
        // The check sits lower in settings, so it is scrolled into view before the click.
        compose.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        shown("У тебя последняя версия.")
        server.release = Release("0.2.0-beta.34", 35, apk)
        compose.onNodeWithText("Проверить еще раз").performClick()
        shown("Доступно обновление")
        compose.onNodeWithText("Версия 0.2.0-beta.34").assertExists()
    }

    @Test
    fun downloadChecksAndInstallerUri() = runBlocking {
        // The client checks whatever release the rule set, build 34 here, so check returns an
        // update and the !! holds.
        val client = AppUpdateClient(compose.activity)
        val update = client.check()!!
        // Serves the given bytes under the version and code the client already checked, then
        // returns the download's exception message, or null if it succeeded.
        fun refusal(bytes: ByteArray): String? {
            server.release = Release(update.versionName, update.versionCode, bytes)
            return runCatching { runBlocking { client.download(update) } }.exceptionOrNull()?.message
        }
        // Reversing keeps 5 000 bytes, so only the hash differs; one extra byte makes 5 001, and
        // the length refusal is the one reported.
        assertEquals("APK checksum mismatch", refusal(apk.reversedArray()))
        assertEquals("Unexpected APK length", refusal(apk + 1))
        assertEquals("Invalid update package", refusal(apk))
        val updates = File(compose.activity.cacheDir, "updates")
        // None of the three refused downloads leaves a file in cacheDir/updates.
        assertEquals(emptyList<String>(), updates.list()!!.toList())
        // The file need not exist; installer maps it to a content URI under the updates authority
        // and flags read access for the receiver.
        val installer = client.installer(File(updates, "update.apk"))
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.lansaza.android.updates/updates/update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * Polls the semantics tree for up to 10 s until some node carries the text; waitUntil throws
     * if it never appears.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
