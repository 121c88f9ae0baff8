package com.lansaza.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.lansaza.android.stubs.AndroidKeyStoreProvider
import com.lansaza.stub.server.StandInServer
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start command (see README): MainActivity under Robolectric, with the stand-in backend on
 * 127.0.0.1:3273 and the stand-in AndroidKeyStore. It runs the steps given in -Dsteps, separated
 * by ";": "tap:<text>", "type:<field label>=<value>", "back", "wait:<text>" (runs the app, its
 * main looper's clock moving with real time, until the text shows; a minute at most),
 * "allow-install" (the person allows installs in the unknown-sources setting) and "pick:<path>"
 * (answers the pending document request with that file, as the system picker would). After the
 * start and after each step it prints the texts of every window, the activities the app asked
 * Android to open meanwhile, and saves target/screens/step-N.png where the native graphics
 * runtime allows (-Drobolectric.graphicsMode=NATIVE on x86_64).
 * -Dupdate=<file>,<versionName>,<versionCode> gives the stand-in that release.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass fun startBackend() {
            System.setProperty("lansaza.local", "true")
            AndroidKeyStoreProvider.install()
            server = StandInServer.start()
            System.getProperty("update")?.split(",")?.let { (file, name, code) ->
                server.release = StandInServer.Release(name, code.toLong(), File(file).readBytes())
            }
        }

        @JvmStatic @AfterClass fun stopBackend() = server.stop()

        private val DOCUMENT_REQUESTS = setOf(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        show(0, "start")
        System.getProperty("steps").orEmpty().split(";").map(String::trim).filter(String::isNotEmpty)
            .forEachIndexed { index, step ->
                val (verb, argument) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> node(argument).performClick()
                    "type" -> argument.split("=", limit = 2).let { node(it[0]).performTextReplacement(it.getOrElse(1) { "" }) }
                    "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> {
                        val end = System.currentTimeMillis() + 60_000
                        var last = System.currentTimeMillis()
                        while (compose.onAllNodes(matches(argument)).fetchSemanticsNodes().isEmpty()) {
                            check(System.currentTimeMillis() < end) { "not shown within a minute: $argument" }
                            Thread.sleep(100)
                            val now = System.currentTimeMillis()
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
                            last = now
                            compose.waitForIdle()
                            printOpened()
                        }
                    }
                    "allow-install" -> shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
                    "pick" -> {
                        val activity = shadowOf(compose.activity)
                        val request = generateSequence { activity.nextStartedActivityForResult }
                            .lastOrNull { it.intent.action.orEmpty() in DOCUMENT_REQUESTS } ?: error("no document request pending")
                        val uri = Uri.fromFile(File(argument).absoluteFile)
                        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
                    }
                    else -> error("unknown step: $step")
                }
                show(index + 1, step)
            }
    }

    private fun matches(text: String) = hasText(text) or hasContentDescription(text)

    /** The first match in an open menu or dialog, else the first on the screen. */
    private fun node(text: String) = listOf(matches(text) and hasAnyAncestor(isPopup() or isDialog()), matches(text))
        .map { compose.onAllNodes(it) }.first { it.fetchSemanticsNodes().isNotEmpty() }[0]
        .also { runCatching { it.performScrollTo() } }

    /** What the app asked Android to open since the last call (the browser, settings, a picker). */
    private fun printOpened() = generateSequence { shadowOf(compose.activity).nextStartedActivity }
        .forEach { println("  -> opens ${it.action}${it.dataString?.let { data -> " $data" }.orEmpty()}") }

    private fun show(index: Int, step: String) {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += it.map { d -> "[$d]" } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "«$it»" }
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts += it.map(Any::toString) }
            node.children.forEach(::walk)
        }
        // Each menu and dialog is a window, and a root, of its own; the activity's comes first.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { i, root ->
            if (i > 0) texts += "-- window ${i + 1}"
            walk(root)
        }
        println("== step $index: $step\n" + texts.joinToString("\n") { "  $it" })
        printOpened()
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("  (no PNG: add -Drobolectric.graphicsMode=NATIVE where the native runtime exists)")
            return
        }
        val view = compose.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val file = File("target/screens/step-$index.png").apply { parentFile.mkdirs() }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved ${file.path})")
    }
}
