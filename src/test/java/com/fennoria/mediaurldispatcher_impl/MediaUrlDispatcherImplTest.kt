package com.fennoria.mediaurldispatcher_impl

import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaUrlDispatcherImplTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    private val dispatcher = GlobalContext.get().get<MediaUrlDispatcher> { parametersOf(MyLogger("[test]")) }

    /**
     * Each kind of link the dispatcher knows resolves to the picture's own address, large or not.
     */
    @Test
    fun eachKindOfMediaUrlResolvesToItsDirectUrl() {
        fun actual(url: String, large: Boolean = true) = dispatcher.getActualMediaUrl(url, large, app).actualUrl

        assertEquals("https://pbs.twimg.com/media/abc?format=jpg&name=4096x4096", actual("https://pbs.twimg.com/media/abc.jpg"))
        assertEquals("https://pbs.twimg.com/media/abc?format=png&name=small", actual("https://pbs.twimg.com/media/abc.png", false))
        assertEquals("https://i.gyazo.com/0a1b2c.png", actual("https://gyazo.com/0a1b2c"))
        assertEquals("http://photozou.jp/p/img/35836025", actual("http://photozou.jp/photo/show/1/35836025"))
        assertEquals("http://photozou.jp/p/thumb/35836025", actual("http://photozou.jp/photo/show/1/35836025", false))
        assertEquals("http://moby.to/abc:medium", actual("http://moby.to/abc"))
        assertEquals("http://yfrog.com/x1:iphone", actual("http://yfrog.com/x1", false))
        assertEquals("http://static.ow.ly/photos/normal/Ab1.jpg", actual("http://ow.ly/i/Ab1", false))
        assertEquals("https://i.ytimg.com/vi/dQw4w9WgXcQ/0.jpg", actual("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        assertEquals("https://i.ytimg.com/vi/dQw4w9WgXcQ/0.jpg", actual("https://youtu.be/dQw4w9WgXcQ"))
        assertEquals("https://example.org/a/b.JPEG", actual("https://example.org/a/b.JPEG"))
    }

    /**
     * A twimg link whose file name has no extension, or carries a size suffix, keeps its file name.
     */
    @Test
    fun twimgLinksWithoutAnExtensionOrWithASizeSuffixKeepTheirFileName() {
        assertEquals("https://pbs.twimg.com/media/abc:small", dispatcher.getActualMediaUrl("https://pbs.twimg.com/media/abc", false, app).actualUrl)
        assertEquals("https://pbs.twimg.com/media/abc?format=jpg&name=small", dispatcher.getActualMediaUrl("https://pbs.twimg.com/media/abc.jpg:large", false, app).actualUrl)
    }

    /**
     * The type of a URL is told without the network: movies play inside, YouTube goes to the
     * browser, GIFs and sites that need a look are checked further, anything else is an image.
     */
    @Test
    fun typesWithoutTheNetwork() {
        assertEquals(MediaUrlType.MOVIE_INTERNAL_PLAYER, dispatcher.getMediaUrlType_NonBlocking("https://v.example/a.mp4"))
        assertEquals(MediaUrlType.MOVIE_INTERNAL_PLAYER, dispatcher.getMediaUrlType_NonBlocking("https://v.example/a.M3U8"))
        assertEquals(MediaUrlType.EX_BROWSER, dispatcher.getMediaUrlType_NonBlocking("https://m.youtube.com/watch?v=x"))
        assertEquals(MediaUrlType.GIF, dispatcher.getMediaUrlType_NonBlocking("https://i.example/a.gif"))
        assertEquals(MediaUrlType.UNKNOWN, dispatcher.getMediaUrlType_NonBlocking("http://moby.to/abc"))
        assertEquals(MediaUrlType.IMAGE, dispatcher.getMediaUrlType_NonBlocking("https://example.org/page"))
        assertEquals(MediaUrlType.IMAGE, dispatcher.getMediaUrlType_NonBlocking(null))

        // a movie URL is its own movie URL
        val result = runBlocking { dispatcher.checkMediaUrlAsync(app, "https://v.example/a.mp4") }!!
        assertEquals("https://v.example/a.mp4", result.movieUrlWithType.movieUrl)
    }

    /**
     * Rules: a page link no detector knows resolves to nothing; a query after the extension keeps a
     * raw image from matching; a null URL is no media; an unknown type without a context can't be
     * checked.
     */
    @Test
    fun unknownLinksResolveToNothing() {
        assertEquals(ActualUrlWithErrorMessage(null, null), dispatcher.getActualMediaUrl("https://example.org/page", true, app))
        assertNull(dispatcher.getActualMediaUrl("https://example.org/a.jpg?x=1", true, app).actualUrl)
        assertEquals(ActualUrlWithErrorMessage(null, null), dispatcher.getActualMediaUrl(null, true, app))
        assertFalse(dispatcher.isMediaUrl(null))
        assertTrue(dispatcher.isMediaUrl("https://gyazo.com/0a1b2c"))
        assertFalse(dispatcher.isMediaUrl("https://gyazo.com/0A1B"))
        assertTrue(dispatcher.isYoutubeUrl("https://youtu.be/x"))
        assertNull(runBlocking { dispatcher.checkMediaUrlAsync(null, "http://moby.to/abc") })
    }
}
