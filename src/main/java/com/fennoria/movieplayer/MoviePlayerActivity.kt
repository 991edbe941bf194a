/*
 * Plays one movie in a VideoView and keeps a seek bar in step with it. onCreate reads the intent
 * extras, finishes at once when MOVIE_URL is missing, and wires the listeners before setting the
 * URI. Each prepare starts playback and a coroutine that copies the position to the seek bar every
 * 500 ms. resumePosition and userPaused carry the state from onPause to the next prepare.
 * onDestroy cancels that coroutine and stops playback. saveMovie runs a download on lifecycleScope
 * and keeps the resulting message in lastSaveResult.
 */
package com.fennoria.movieplayer

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.R
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.MediaDownloadDelegate
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import java.util.Date

/**
 * The movie player: plays MOVIE_URL (an MP4 or an HLS playlist) with play/pause and a seek bar;
 * the save button stores the movie (an HLS playlist is merged into one MP4) under SAVE_FILENAME or
 * a name of the date; the browser button opens the post's page (LOCATION).
 */
class MoviePlayerActivity : AppCompatActivity() {

    /**
     * Koin injects this lazily on first access, which happens in onCreate before super.onCreate so
     * the config and theme are set before the layout is inflated.
     */
    val sharedUtilProvider: SharedUtilProvider by inject()

    private val logger = MyLogger("[MoviePlayer]: ")

    /**
     * This holds the LOCATION extra; the browser button falls back to the movie URL when it is
     * null.
     */
    private var location: String? = null
    /**
     * Only onCreate assigns this, from MOVIE_URL; other code can read it but not set it.
     */
    var movieUrl: String? = null
        private set
    /**
     * Only the part before the last dot is used, and the file is always saved as mp4: clip.ts
     * becomes clip, and a name without a dot is kept whole.
     */
    private var saveFilename: String? = null

    /**
     * videoView is set only after the MOVIE_URL check, so onPause and onDestroy test isInitialized
     * for the case where the activity finished early.
     */
    private lateinit var videoView: VideoView
    /**
     * This holds the single position-update loop, which is replaced on each prepare.
     */
    private var progressJob: Job? = null

    /**
     * Where the movie was when the screen was left and whether the user had paused it: the
     * VideoView prepares the movie again when the screen comes back.
     */
    private var resumePosition = 0
    /**
     * Only the play button sets this. A pause from onPause leaves it unchanged, so playback starts
     * again by itself after the next prepare unless the user had paused.
     */
    private var userPaused = false

    /**
     * The message of the last save (the saved file's name, or why it could not be saved).
     */
    var lastSaveResult: String? = null
        /**
         * This is written inside the save coroutine after downloadAndSaveTo returns, so it keeps
         * the previous value while a save runs.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // These calls run before super.onCreate so the app config and the NoToolbar theme apply
        // before setContentView.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.NoToolbar)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_player)

        location = intent.getStringExtra("LOCATION")
        movieUrl = intent.getStringExtra("MOVIE_URL")
        saveFilename = intent.getStringExtra("SAVE_FILENAME")
        logger.dd { "location[$location], movieUrl[$movieUrl], saveFilename[$saveFilename]" }

        // The URL is copied to a local val so the null check smart-casts; movieUrl is a var
        // property and cannot be smart-cast.
        val url = movieUrl
        if (url == null) {
            Toast.makeText(this, "Cannot get Movie URL", Toast.LENGTH_SHORT).show()
            // After finish and return, no views are bound and videoView stays uninitialized.
            finish()
            return
        }

        // A missing TITLE shows empty text.
        requireViewById<TextView>(R.id.title_text).text = intent.getStringExtra("TITLE") ?: ""

        videoView = requireViewById(R.id.video_view)
        val playButton = requireViewById<ImageButton>(R.id.play_button)
        val seekBar = requireViewById<SeekBar>(R.id.seek_bar)

        // This runs on every prepare, so it reapplies the seek bar max, looping, position and play
        // state each time.
        videoView.setOnPreparedListener { mp: MediaPlayer ->
            requireViewById<View>(R.id.progress_bar).visibility = View.GONE
            // The seek bar range is in milliseconds, the same unit as currentPosition and seekTo.
            seekBar.max = mp.duration
            mp.isLooping = TPConfig.isMoviePlayerRepeating
            // For example, left at 12000 ms, the movie seeks back to 12000 and plays unless the
            // user had paused it; on the first prepare it starts at 0.
            videoView.seekTo(resumePosition)
            if (!userPaused) videoView.start()
            startProgressUpdates(seekBar)
        }
        // Returning true marks the error as handled, so VideoView shows no dialog of its own; only
        // the spinner is hidden and a Toast shown.
        videoView.setOnErrorListener { _, what, extra ->
            logger.ee("play error[$what][$extra]: $url")
            requireViewById<View>(R.id.progress_bar).visibility = View.GONE
            Toast.makeText(this, "Cannot play the movie", Toast.LENGTH_SHORT).show()
            true
        }
        // Setting the URI starts preparation, which is why both listeners are set before this
        // call.
        videoView.setVideoURI(Uri.parse(url))

        // isPlaying decides the action, and the icon shows what the next tap will do.
        playButton.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
                userPaused = true
                playButton.setImageResource(android.R.drawable.ic_media_play)
            } else {
                videoView.start()
                userPaused = false
                playButton.setImageResource(android.R.drawable.ic_media_pause)
            }
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek. Progress set by the update loop arrives with fromUser
                // false, so the loop never seeks the video.
                if (fromUser) videoView.seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        requireViewById<View>(R.id.saveButton).setOnClickListener {
            saveMovie()
        }

        requireViewById<View>(R.id.open_browser_button).setOnClickListener {
            // location is used when present; otherwise the movie URL is opened.
            TkBrowserUtil.openExternalBrowser(this, location ?: url)
        }
    }

    private fun startProgressUpdates(seekBar: SeekBar) {
        // Any earlier loop is cancelled first so repeated prepares do not stack loops. The new
        // loop runs on lifecycleScope's main dispatcher, so it touches the seek bar on the UI
        // thread.
        progressJob?.cancel()
        progressJob = lifecycleScope.launch {
            while (true) {
                seekBar.progress = videoView.currentPosition
                delay(500)
            }
        }
    }

    /**
     * Saves the movie through MediaDownloadDelegate (which merges an .m3u8 playlist's segments).
     */
    fun saveMovie(): Job? {
        // This returns null when there is no movie URL; otherwise it returns the launched Job,
        // which a caller can wait on.
        val url = movieUrl ?: return null
        // Without SAVE_FILENAME, the name is built from the current date by
        // createDisplayNameByDate.
        val displayName = saveFilename?.substringBeforeLast('.') ?: MediaDownloadDelegate.createDisplayNameByDate(Date())
        return lifecycleScope.launch {
            Toast.makeText(this@MoviePlayerActivity, "Downloading...", Toast.LENGTH_SHORT).show()
            // Download progress is only logged. The returned text is both stored and shown as the
            // long Toast.
            val message = MediaDownloadDelegate(this@MoviePlayerActivity, logger)
                .downloadAndSaveTo(url, "video/mp4", displayName, "mp4") { downloaded, total ->
                    logger.dd { "download: $downloaded / $total" }
                }
            lastSaveResult = message
            Toast.makeText(this@MoviePlayerActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::videoView.isInitialized) {
            // The position is saved before pausing so the next prepare can seek back to it;
            // userPaused is left as it is.
            resumePosition = videoView.currentPosition
            videoView.pause()
        }
    }

    override fun onDestroy() {
        // The update loop is cancelled and the player stopped. The isInitialized guard covers an
        // activity that finished early in onCreate.
        progressJob?.cancel()
        if (::videoView.isInitialized) {
            videoView.stopPlayback()
        }
        super.onDestroy()
    }
}
