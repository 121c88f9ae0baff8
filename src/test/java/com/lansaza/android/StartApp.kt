package com.lansaza.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.lansaza.android.stubs.AndroidKeyStoreProvider
import com.lansaza.stub.server.StandInServer
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start command (see README): MainActivity under Robolectric, with the stand-in backend on
 * 127.0.0.1:3273 and the stand-in AndroidKeyStore. It runs the steps given in -Dsteps, separated
 * by ";": "tap:<text>", "type:<field label>=<value>", "back". After the start and after each step
 * it prints the texts on the screen and saves target/screens/step-N.png where the native graphics
 * runtime allows (-Drobolectric.graphicsMode=NATIVE on x86_64).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass fun startBackend() {
            System.setProperty("lansaza.local", "true")
            AndroidKeyStoreProvider.install()
            server = StandInServer.start()
        }

        @JvmStatic @AfterClass fun stopBackend() = server.stop()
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
                    else -> error("unknown step: $step")
                }
                show(index + 1, step)
            }
    }

    private fun node(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text))[0]
        .also { runCatching { it.performScrollTo() } }

    private fun show(index: Int, step: String) {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += it.map { d -> "[$d]" } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "«$it»" }
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts += it.map(Any::toString) }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== step $index: $step\n" + texts.joinToString("\n") { "  $it" })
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
