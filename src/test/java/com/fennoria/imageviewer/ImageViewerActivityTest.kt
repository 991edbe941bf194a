/*
 * Runs the image viewer against a local HTTP server that answers every path with the same 40x20
 * PNG. The first test opens the viewer at the second of two URLs and waits for the current
 * fragment's bitmap. It then checks zoom and its upper limit, and that share starts a chooser
 * carrying the URL. The second test checks that an out-of-range index finishes the activity. The
 * main looper is paused, so waitFor idles it while polling.
 */
package com.fennoria.imageviewer

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.R
import com.fennoria.shared_api.ImageViewerMediaParam
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ImageViewerActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system choose a free port, which is read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One handler on "/" serves every request path; the length sent in the headers matches the
        // bytes written.
        server.createContext("/") { ex ->
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Tapping a timeline picture opens the viewer at that picture: it is downloaded and shown,
     * pinch zoom enlarges it, and share sends its address.
     */
    @Test
    fun showsZoomsAndSharesThePictureTapped() {
        val base = "http://127.0.0.1:${server.address.port}"
        // selectedIndex 1 picks the second URL, which the fragment's imageUrl confirms.
        val param = ImageViewerMediaParam(arrayOf("$base/1.png", "$base/2.png"), "$base/status/1", selectedIndex = 1)
        val activity = Robolectric.buildActivity(ImageViewerActivity::class.java, ImageViewerActivity.createIntent(app, param))
            .setup().get()

        val fragment = waitFor { activity.currentFragment?.takeIf { it.bitmap != null } }
        assertEquals("$base/2.png", fragment.imageUrl)
        // A width of 40 shows the served PNG was downloaded and decoded.
        assertEquals(40, fragment.bitmap!!.width)

        fragment.zoomBy(2.5f, 10f, 10f)
        assertEquals(2.5f, fragment.scale)
        // A further factor of 10 would go well past the limit, so the scale ends at the cap.
        fragment.zoomBy(10f, 10f, 10f)
        assertEquals(8f, fragment.scale) // at most 8x

        activity.requireViewById<View>(R.id.shareButton).performClick()
        // Share starts a chooser, and the send intent itself travels in its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("$base/2.png", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * An index past the pictures closes the viewer.
     */
    @Test
    fun anIndexPastThePicturesClosesIt() {
        // Index 3 with a single URL is out of range.
        val param = ImageViewerMediaParam(arrayOf("http://127.0.0.1/1.png"), "x", selectedIndex = 3)
        val activity = Robolectric.buildActivity(ImageViewerActivity::class.java, ImageViewerActivity.createIntent(app, param))
            .setup().get()
        assertTrue(activity.isFinishing)
    }

    /**
     * Polls for up to 10 seconds, idling the paused main looper before each try. Returns the first
     * non-null value, or throws AssertionError.
     */
    private fun <T> waitFor(block: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            block()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
