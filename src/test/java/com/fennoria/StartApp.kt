package com.fennoria

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.stubs.bluesky.BlueskyServer
import com.fennoria.stubs.twitter.TwitterServer
import fediverse.server.FediverseServer
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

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
        val fediverseHost = FediverseServer.start(0).removePrefix("http://")
        BlueskyServer.start(443)
        try {
            // -Dstart.account=misskey: alice of the Misskey stand-in is logged in before the start
            if (System.getProperty("start.account") == "misskey") {
                val alice = TPAccount.of("2", "alice", fediverseHost, ServiceType.Misskey).copy(token = "token-alice")
                GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
                GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
            }
            val controller = Robolectric.buildActivity(FennoRia::class.java).create()
            val activity: Activity = if (controller.get().isFinishing) {
                // no account: the main screen opens the login screen and closes in onCreate
                val next = shadowOf(controller.get()).nextStartedActivity
                println("---- no account: the main screen opens ${next.component?.className} ----")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            } else {
                controller.start().postCreate(null).resume().visible().get()
            }
            // a person looks a few seconds later: the tabs' first loads run on their own threads
            repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
            val root = activity.window.decorView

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
