package com.fennoria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.fennoria.stubs.bluesky.BlueskyServer
import com.fennoria.stubs.twitter.TwitterServer
import fediverse.server.FediverseServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app the way a person would see it: the three stand-in servers, the settings that
 * point the app at them, then the main activity under Robolectric. Prints the texts the screen
 * shows and writes a screenshot (PNG).
 *
 * Not part of the test suite (its name matches no test pattern); run it with
 * `mvn -f app/pom.xml test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * The screenshot goes to the file named by -Dstart.screenshot (default target/start-screenshot.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        val twitterServer = TwitterServer()
        val twitterBase = twitterServer.start(0)
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", twitterBase)
        // sets mastodon4j.baseUrl and misskey4j.baseUrl
        FediverseServer.start(0)
        BlueskyServer.start(443)
        try {
            val controller = Robolectric.buildActivity(FennoRia::class.java).setup()
            ShadowLooper.idleMainLooper()
            val root = controller.get().window.decorView

            println("---- texts on the main screen ----")
            collectTexts(root).forEach { println(it) }

            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("start.screenshot", "target/start-screenshot.png"))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height}) ----")
        } finally {
            BlueskyServer.stop()
            FediverseServer.stop()
            twitterServer.stop()
        }
    }

    /**
     * The texts of the shown TextViews and of the Compose nodes, in drawing order.
     */
    private fun collectTexts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val texts = mutableListOf<String>()
        when {
            view is ViewRootForTest -> collectTexts(view.semanticsOwner.unmergedRootSemanticsNode, texts)
            view is TextView && view.text.isNotBlank() -> texts += view.text.toString()
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                texts += collectTexts(view.getChildAt(i))
            }
        }
        return texts
    }

    private fun collectTexts(node: SemanticsNode, texts: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
        node.children.forEach { collectTexts(it, texts) }
    }
}
