/*
 * Tests the movie player screen and its helpers under Robolectric with a real HLS video: ffmpeg
 * writes a playlist and segments to a temp directory, and a JDK HttpServer serves them on a
 * loopback port. The player tests check only what the activity hands to VideoView and to shadow
 * media objects, and they fire prepare callbacks by hand. The downloader test fetches the playlist
 * and segments over HTTP and inspects the bytes of the merged MP4. ffmpeg must be on the PATH,
 * because startServer asserts that its exit code is zero.
 */
package com.fennoria.movieplayer

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.widget.ImageButton
import android.widget.VideoView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.R
import com.fennoria.hls_video_downloader.HlsPlaylistParser
import com.fennoria.shared_api.HlsVideoDownloaderProvider
import com.fennoria.util.MovieUtil
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MoviePlayerActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private lateinit var dir: File

    /**
     * Serves a tiny HLS video (a 2-second test picture cut into 1-second segments by ffmpeg).
     */
    @Before
    fun startServer() {
        // A new temp directory per test, removed again in stopServer.
        dir = Files.createTempDirectory("hls").toFile()
        // The lavfi test source is 2 seconds of 32x32 video at 5 fps, encoded with libx264 and cut
        // into 1-second HLS segments. -hls_list_size 0 keeps all segments in the playlist, and
        // inheritIO shows ffmpeg's errors in the test output.
        val rc = ProcessBuilder(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=32x32:rate=5",
            "-c:v", "libx264", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", File(dir, "video.m3u8").path
        ).inheritIO().start().waitFor()
        assertEquals(0, rc)
        // Port 0 picks a free port, which playlistUrl reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request is answered from dir by its last path segment only. Both /hls/video.m3u8
        // and segment URLs resolved against it therefore map to files ffmpeg wrote, and a name
        // with no file makes readBytes throw.
        server.createContext("/") { ex ->
            val bytes = File(dir, ex.requestURI.path.substringAfterLast('/')).readBytes()
            // Passing the exact byte count sends the body with a fixed length instead of chunked.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
        dir.deleteRecursively()
    }

    /**
     * The handler ignores the /hls/ prefix; it only gives relative segment names a directory to
     * resolve against.
     */
    private val playlistUrl get() = "http://127.0.0.1:${server.address.port}/hls/video.m3u8"

    /**
     * A post's video opens the movie player, which plays its movie URL.
     */
    @Test
    fun playsTheMovieUrl() {
        val intent = Intent(app, MoviePlayerActivity::class.java)
            .putExtra("LOCATION", "https://example.org/status/1")
            .putExtra("MOVIE_URL", playlistUrl)
            .putExtra("TITLE", "a video")
        val activity = Robolectric.buildActivity(MoviePlayerActivity::class.java, intent).setup().get()
        val videoView = activity.requireViewById<VideoView>(R.id.video_view)
        // Only the URI given to the VideoView is checked; nothing is decoded or played.
        assertEquals(playlistUrl, shadowOf(videoView).videoURIString)
    }

    /**
     * The movie's properties dialog reads the file's UTC date as UTC, and a file the retriever
     * cannot open shows no dialog instead of failing.
     */
    @Test
    fun thePropertiesDialogShowsTheUtcDateAndSkipsAnUnreadableFile() {
        val intent = Intent(app, MoviePlayerActivity::class.java).putExtra("MOVIE_URL", playlistUrl)
        val activity = Robolectric.buildActivity(MoviePlayerActivity::class.java, intent).setup().get()
        // The old zone is saved so the finally block restores it for later tests in the same JVM.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // Metadata is keyed by the plain path that showProperty's file URL points to. With the
            // default zone set to UTC, the value "20240101T120000.000Z" is expected to appear as
            // "2024/01/01 12:00:00".
            ShadowMediaMetadataRetriever.addMetadata("/tmp/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T120000.000Z")
            MovieUtil.showProperty(activity, "file:///tmp/clip.mp4")
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("date: 2024/01/01 12:00:00\n"))
        } finally {
            TimeZone.setDefault(zone)
        }

        // No assertion follows: this part passes as long as showProperty returns without throwing
        // when setDataSource fails for this path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/tmp/broken.mp4"), IllegalArgumentException("setDataSource failed"))
        MovieUtil.showProperty(activity, "file:///tmp/broken.mp4")
    }

    /**
     * Back from another app, the VideoView prepares the movie again; a movie the user paused stays
     * paused.
     */
    @Test
    fun aPausedMovieStaysPausedOnReturn() {
        val intent = Intent(app, MoviePlayerActivity::class.java).putExtra("MOVIE_URL", playlistUrl)
        val controller = Robolectric.buildActivity(MoviePlayerActivity::class.java, intent).setup()
        val videoView = controller.get().requireViewById<VideoView>(R.id.video_view)
        // MediaInfo(2000, 0) gives the shadow player a 2000 ms movie with no preparation delay at
        // this data source, so setDataSource below finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlistUrl), ShadowMediaPlayer.MediaInfo(2000, 0))
        val player = MediaPlayer().apply { setDataSource(playlistUrl) }
        // The shadow VideoView never prepares by itself, so the activity's own listener is taken
        // and called directly.
        val prepared = shadowOf(videoView).onPreparedListener
        prepared.onPrepared(player)
        // This click is the user's pause that must survive. The lifecycle calls that follow act
        // out leaving for another app and coming back.
        controller.get().requireViewById<ImageButton>(R.id.play_button).performClick()
        controller.pause().stop().restart().start().resume()
        // The second call stands for the VideoView preparing the movie again after the return; the
        // movie must not start here.
        prepared.onPrepared(player)
        assertFalse(videoView.isPlaying)
    }

    /**
     * The HLS downloader the player saves with fetches the playlist and its segments and merges
     * them into one MP4.
     */
    @Test
    fun downloadsAnHlsVideoIntoOneMp4() {
        val out = ByteArrayOutputStream()
        val progress = mutableListOf<Long>()
        runBlocking {
            // The downloader comes from the app's Koin graph. Its progress callback's first
            // argument is recorded on each call.
            GlobalContext.get().get<HlsVideoDownloaderProvider>()
                .downloadHlsTo(app, playlistUrl, out) { p, _ -> progress.add(p) }
        }
        val mp4 = out.toByteArray()
        assertTrue(mp4.size > 100)
        // An MP4 starts with a box whose 4-byte size is followed by the type "ftyp" at bytes 4 to
        // 7.
        assertEquals("ftyp", String(mp4, 4, 4))
        // The last progress value reported must be 1000 once the download has finished.
        assertEquals(1000L, progress.last())
    }

    /**
     * Segments listed with absolute URLs (as on a CDN) are fetched from those URLs.
     */
    @Test
    fun absoluteSegmentUrlsAreKeptAsTheyAre() {
        // parse takes the playlist text plus the playlist's own URL as the base. An absolute
        // segment URL must come out unchanged instead of being joined onto that base.
        val playlist = HlsPlaylistParser().parse(
            "#EXTM3U\n#EXTINF:1.0,\nhttps://cdn.example.org/v/seg0.ts\n", "https://example.org/hls/video.m3u8"
        )
        assertEquals(listOf("https://cdn.example.org/v/seg0.ts"), playlist.videoUrls)
    }
}
