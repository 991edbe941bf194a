/*
 * Checks which screen MediaUrlPresenterImpl starts for a tapped media URL and what that screen's
 * intent carries. MediaTestApplication answers the two intent builders through a dynamic proxy
 * whose intents copy the builder's arguments into extras, under the action "movie" or "image", so
 * a test can read back what the presenter passed. A stub dispatcher classes every URL as an image,
 * and one test overrides it by delegation to return EX_BROWSER. Each test calls the presenter on a
 * plain ComponentActivity and reads the next started activity from Robolectric's shadow.
 */
package com.fennoria.pf_core

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_core.MainActivityProvider
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/**
 * The app's screens as the media presenter starts them: the movie player and image viewer intents
 * carry what they were built from.
 */
class MediaTestApplication : Application(), MainActivityProvider {
    /**
     * Only the two builders the presenter calls are answered and any other method fails; the
     * builders' arguments are read by position, with url at 1, movieUrl at 2 and saveFileName at 4
     * for the movie player, and the viewer's parameter at 1.
     */
    override val activityProvider: ActivityProvider = Proxy.newProxyInstance(
        ActivityProvider::class.java.classLoader, arrayOf(ActivityProvider::class.java)
    ) { _, method, args ->
        when (method.name) {
            "createMoviePlayerActivityIntent" -> Intent("movie")
                .putExtra("url", args[1] as String).putExtra("movieUrl", args[2] as String)
                .putExtra("saveFileName", args[4] as String?)
            "createImageViewerActivityIntent" -> Intent("image")
                .putExtra("selectedIndex", (args[1] as ImageViewerMediaParam).selectedIndex)
                .putExtra("browseUrl", (args[1] as ImageViewerMediaParam).browseUrl)
            else -> error("not for this test: ${method.name}")
        }
    } as ActivityProvider

    /**
     * Does nothing here; the interface requires it.
     */
    override fun startOAuthWithExternalBrowser(context: Context, withDirectMessagePermission: Boolean) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(application = MediaTestApplication::class)
class MediaUrlPresenterImplTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity with no
     * started intents left over.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Says every URL is an image, as the real dispatcher does for a tweet's photos.
     */
    private val dispatcher = object : MediaUrlDispatcher {
        override val getLogger = MyLogger("[test]")
        override suspend fun checkMediaUrlAsync(context: Context?, url: String?) =
            MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.IMAGE, null), null)
        override fun getActualMediaUrl(url: String?, large: Boolean, context: Context) = ActualUrlWithErrorMessage(url, null)
        override fun getMediaUrlType_NonBlocking(url: String?) = MediaUrlType.IMAGE
        override fun isInstagramUrl(url: String) = false
        override fun isMediaUrl(url: String?) = true
        override fun isYoutubeUrl(url: String) = false
    }

    /**
     * The three media of one row; the lists passed with them are matched by position, so the video
     * entity and the save names line up at index 1.
     */
    private val photo1 = RenderMediaEntity("https://pbs.example/1.jpg", "https://pbs.example/1.jpg", RenderMediaEntity.Type.Photo, null, null, null, null)
    private val video = RenderMediaEntity("https://pbs.example/v.jpg", "https://pbs.example/v.jpg", RenderMediaEntity.Type.Video, null, null, null, null)
    private val photo2 = RenderMediaEntity("https://pbs.example/2.jpg", "https://pbs.example/2.jpg", RenderMediaEntity.Type.Photo, null, null, null, null)
    /**
     * A single mp4 variant, so it is the one the movie player must get as movieUrl.
     */
    private val videoEntity = RenderVideoEntity(
        "https://twitter.example/i/video/1",
        RenderVideoEntity.Variant(2176000, "video/mp4", "https://video.example/v.mp4")
    )

    @Test
    fun aVideoOpensTheMoviePlayerWithItsBestVariantAndItsSaveName() {
        // No looper idle follows this call, so the movie player must already have been started
        // when the call returns.
        MediaUrlPresenterImpl(dispatcher).openMediaForImageViewer(
            activity, video.url, listOf(photo1, video, photo2), listOf(null, videoEntity, null), listOf("a.jpg", "b.mp4", "c.jpg")
        )

        val started = shadowOf(activity).nextStartedActivity
        assertEquals("movie", started.action)
        assertEquals("https://twitter.example/i/video/1", started.getStringExtra("url"))
        assertEquals("https://video.example/v.mp4", started.getStringExtra("movieUrl"))
        assertEquals("b.mp4", started.getStringExtra("saveFileName"))
    }

    @Test
    fun aPhotoOpensTheImageViewerAtItsPlaceAmongTheRowsMedia() {
        // Without save names, and the looper is idled afterwards before the started activity is
        // read.
        MediaUrlPresenterImpl(dispatcher).openMediaForImageViewer(
            activity, photo2.url, listOf(photo1, video, photo2), listOf(null, videoEntity, null), null
        )
        shadowOf(activity.mainLooper).idle()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals("image", started.action)
        assertEquals(photo2.url, started.getStringExtra("browseUrl"))
        // 2 is photo2's place in the full list of three, with the video counted.
        assertEquals(2, started.getIntExtra("selectedIndex", -1))
    }

    @Test
    fun aPageForTheExternalBrowserOpensTheTappedUrlWhenNoMovieUrlIsFound() {
        // A page such as a Vine without a stream is judged EX_BROWSER with no movie URL.
        val exBrowser = object : MediaUrlDispatcher by dispatcher {
            override suspend fun checkMediaUrlAsync(context: Context?, url: String?) =
                MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.EX_BROWSER, null), null)
        }
        MediaUrlPresenterImpl(exBrowser).openMedia(activity, null, "https://vine.example/v/abc", listOf(photo1), null)
        shadowOf(activity.mainLooper).idle()

        // With no movie URL, the started intent's data is the tapped URL itself.
        assertEquals("https://vine.example/v/abc", shadowOf(activity).nextStartedActivity?.dataString)
    }

    @Test(expected = IllegalStateException::class)
    fun aUrlThatIsNoneOfTheRowsMediaIsAnError() {
        // The URL is not among the row's media, and the test expects IllegalStateException.
        MediaUrlPresenterImpl(dispatcher).openMediaForImageViewer(
            activity, "https://elsewhere.example/x.jpg", listOf(photo1), listOf(null), null
        )
    }
}
