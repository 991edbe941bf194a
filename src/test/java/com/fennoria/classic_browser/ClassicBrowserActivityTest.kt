/*
 * Starts ClassicBrowserActivity with two different URLs in its extras and checks where each one
 * goes. LOCATION is loaded in the WebView. BROWSER_URL is what the open-browser button passes on
 * as an ACTION_VIEW intent. Because the two URLs differ, each assertion shows which extra fed it.
 */
package com.fennoria.classic_browser

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassicBrowserActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * A link opens in the in-app browser; its browser button hands the post's page to the
     * external browser.
     */
    @Test
    fun opensTheLinkAndHandsThePageToTheBrowser() {
        val intent = Intent(app, ClassicBrowserActivity::class.java)
            .putExtra("LOCATION", "https://video.example/v/1")
            .putExtra("BROWSER_URL", "https://example.org/status/1")
        val activity = Robolectric.buildActivity(ClassicBrowserActivity::class.java, intent).setup().get()

        val webView = activity.requireViewById<WebView>(ClassicBrowserResources.id.web_view)
        // Robolectric's WebView shadow records the URL given to it for loading without fetching
        // anything.
        assertEquals("https://video.example/v/1", shadowOf(webView).lastLoadedUrl)

        activity.requireViewById<View>(ClassicBrowserResources.id.open_browser_button).performClick()
        // The started intent is read from the activity's shadow; no other app is launched.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/status/1", started.dataString)
    }
}
