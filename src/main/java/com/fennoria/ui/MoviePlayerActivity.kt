/*
 * Plays one video in a VideoView, with a toolbar for back, restart, play/pause and an options
 * popup, plus a seek bar that a repeating Handler task keeps in step. createIntent packs three
 * extras, and onCreate copies them into fields. The first onResume posts
 * loadInitialDataFromIntent, which wires the player listeners, starts playback and starts the seek
 * bar task. mPaused is shared by the button handlers, the completion listener and
 * updatePlayButtonState, which draws the play icon from it. onPause records the position so later
 * resumes can seek back, and onDestroy stops playback and cancels the seek bar task.
 */
package com.fennoria.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.e_2
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import com.b.a.a.a.a_2
import com.fennoria.R
import com.fennoria.core.QuickActionUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.util.IconUtil
import com.fennoria.core.util.PrefUtil
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.domain.FuncColor
import com.fennoria.domain.ThemeColor
import com.fennoria.util.MovieUtil
import com.fennoria.util.TPUtil

import e.a.a.a.c_2

import java.lang.ref.WeakReference

import jp.quasatro.a.h
import jp.quasatro.a.m

/**
 * 動画再生用 Activity
 */
class MoviePlayerActivity : e_2() {
    /**
     * Bound to the looper of the thread that builds the activity; it runs both the delayed player
     * setup and the seek bar task.
     */
    private val mHandler = Handler()
    /**
     * True from the start call in loadInitialDataFromIntent until onPrepared fires; it is only
     * read in log messages.
     */
    private var mLoading: Boolean = false
    /**
     * The single seek bar task; null means a new one is built on the next updateSeekBar call.
     */
    private var mUpdateTimeTask: UpdateTimeRunnable? = null
    /**
     * Overwritten in onCreate and may become null if the LOCATION extra is absent, which is why
     * the browser actions check it.
     */
    private var mBrowseUrl: String? = ""
    private var mOriginalTitle: String? = null
    private var mMovieUrl = ""
    private var mPaused = true
    /**
     * Set by the first onResume so the player is built once; later resumes only restore the
     * position.
     */
    private var mLoaded = false
    /**
     * Playback position in milliseconds, captured in onPause and reapplied in onResume.
     */
    private var mResumePosition = 0

    /**
     * Only the positive button acts; the negative button has no listener and just dismisses the
     * dialog.
     */
    private fun doShareByBrowserForToolbar() {
        // 端末の外部ブラウザで開くかどうかの確認ダイアログ
        AlertDialog.Builder(this@MoviePlayerActivity).setTitle(R.string.browser_share_by_browser_confirm_dialog_title)
                .setMessage(R.string.browser_share_by_browser_confirm_dialog_message)
                .setPositiveButton(R.string.browser_dialog_yes,
                        object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        doShareByExternalBrowser()
                    }
                }).setNegativeButton(R.string.browser_dialog_no, null).create().show()
    }

    /**
     * Any exception from parsing or launching the URL, such as no app handling it, is caught so
     * the player stays open.
     */
    private fun doShareByExternalBrowser() {
        try {
            if (mBrowseUrl != null) {
                // 端末の外部ブラウザを起動
                this@MoviePlayerActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mBrowseUrl)))
            }
        } catch (e1: Exception) {
            h.b(e1)
        }

    }

    /**
     * Runs once, from the delayed runnable posted by the first onResume, after setContentView and
     * setupToolbar have run.
     */
    private fun loadInitialDataFromIntent() {
        h.b("load from intent(in): [$mBrowseUrl], [$mMovieUrl]")

        // プレイヤーをセット
        val vv = findViewById<VideoView>(R.id.video_view)
        vv.setVideoURI(Uri.parse(mMovieUrl))
        // The repeat setting is read at each completion, so a toggle from the options popup
        // applies at the next end of the video.
        vv.setOnCompletionListener(object: MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer) {
                // 1回再生終了時にリピート設定だったらリピート再生する
                if (TPConfig.isMoviePlayerRepeating(applicationContext)) {
                    safeSeekTo(vv, 0)
                    vv.start()
                    mPaused = false
                } else {
                    mPaused = true
                    updatePlayButtonState()
                }
            }
        })
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; seek bar updates stop before the browser prompt.
        vv.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
                // 再生エラー時はブラウザで開くか確認する
                h.e("onError, $what, $extra, loading[$mLoading]")
                removeUpdateTimeTask()
                doShareByBrowserForToolbar()
                return true
            }
        })
        vv.requestFocus()
        // VideoView defers this start until the media is prepared, so calling it right after
        // setVideoURI is allowed.
        vv.start()
        mPaused = false
        mLoading = true
        // Hides the loading spinner and clears mLoading once the media is ready.
        vv.setOnPreparedListener(object: MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                findViewById<ProgressBar>(R.id.loadingBar).visibility = View.GONE
                mLoading = false
            }
        })

        // シークバーをセット
        val sb = findViewById<SeekBar>(R.id.video_seek_bar)
        sb.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // スレッドを止める
                removeUpdateTimeTask()
            }

            // The task is removed again before seeking and restarted afterwards, so a drag ends
            // with one update chain running.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val vv = findViewById<VideoView>(R.id.video_view)

                removeUpdateTimeTask()

                // シーク位置計算
                val total = vv.duration
                // Maps the 0..10000 seek bar scale to milliseconds: with a duration of 90000 ms
                // and progress 2500, position = 90000 × 0.25 = 22500 ms.
                val position = (total * (seekBar.progress / 10000.0)).toInt()
                safeSeekTo(vv, position)

                // スレッドスタート
                updateSeekBar()
            }
        })
        sb.progress = 0
        // A range of 10000 gives the seek bar a resolution of one hundredth of a percent of the
        // duration.
        sb.max = 10000

        // シークバースレッドスタート
        updateSeekBar()

        // 再生ボタン設定
        updatePlayButtonState()

    }

    /**
     * Stops playback before finishing with RESULT_OK so that nothing keeps playing afterwards.
     */
    private fun myGoBack() {
        h.e("goBack, loading[" + mLoading + "]")

        // 再生停止
        stopIfPlaying()

        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun removeUpdateTimeTask() {
        h.e("remove callbacks")
        // Clearing the field makes the next updateSeekBar build a fresh task instead of reposting
        // the cancelled one.
        mHandler.removeCallbacks(mUpdateTimeTask)
        mUpdateTimeTask = null
    }

    /**
     * xrfm モードが有効な端末では resume() してからシークする
     */
    private fun safeSeekTo(vv: VideoView, value: Int) {
        // The property check and the extra resume() happen only on API 23 and below; newer
        // versions go straight to seekTo.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M /*23*/) {
            val xrfmMode = m.a(this, "persist.service.xrfm.mode")
            h.e("xrfmMode=$xrfmMode")
            // resume() is called only when m.a returns zero or more for that property key.
            if (xrfmMode >= 0) {
                vv.resume()
            }
        }
        vv.seekTo(value)
    }

    private fun setupToolbar() {
        // Each run block keeps its button's local val scoped, so the name imageButton can be
        // reused.
        run {
            // back
            val imageButton = findViewById<ImageButton>(R.id.back_image_button)
            imageButton.setOnClickListener { myGoBack() }
            imageButton.contentDescription = getString(R.string.browser_back_button)
            imageButton
                    .setImageDrawable(IconUtil.createIconicFontDrawable(this@MoviePlayerActivity, a_2.BACK))
        }

        run {
            // backward
            val seekImageButton = findViewById<ImageButton>(R.id.backward_button)
            // Restart jumps to 0 and always plays, even if the user had paused, then redraws the
            // icon.
            seekImageButton.setOnClickListener {
                val vv = findViewById<VideoView>(R.id.video_view)
                safeSeekTo(vv, 0)
                vv.start()
                mPaused = false
                updatePlayButtonState()
            }
            seekImageButton.contentDescription = "backward"
            seekImageButton
                    .setImageDrawable(IconUtil.createIconicFontDrawable(this@MoviePlayerActivity, a_2.TO_START))
        }

        run {
            // play button
            val imageButton = findViewById<ImageButton>(R.id.play_button)
            // Not playing starts playback; playing while mPaused is true calls resume(); otherwise
            // the player pauses. The icon is then redrawn from mPaused.
            imageButton.setOnClickListener {
                val vv = findViewById<VideoView>(R.id.video_view)
                if (!vv.isPlaying) {
                    vv.start()
                    mPaused = false
                } else if (mPaused) {
                    vv.resume()
                    mPaused = false
                } else {
                    vv.pause()
                    mPaused = true
                }
                updatePlayButtonState()
            }

            // mPaused starts true, so the button first shows the play icon until loading starts
            // playback.
            updatePlayButtonState()
        }

        run {
            // open-browser
            val imageButton = findViewById<ImageButton>(R.id.open_browser_button)
            imageButton.setOnClickListener { showOptionMenu(it) }

            // The overflow icon is picked to contrast with the current light or dark theme.
            val resId = if (ThemeColor.isLightTheme(ThemeColor.theme))
                R.drawable.ic_menu_moreoverflow_normal_holo_light
            else
                R.drawable.ic_menu_moreoverflow_normal_holo_dark
            imageButton.setImageResource(resId)
        }
    }

    /**
     * Builds a popup anchored to the tapped view, with property and repeat items always present
     * and a browser item only for non-file URLs. Each item's handler calls qa.b() before acting.
     */
    private fun showOptionMenu(view: View) {
        val qa = c_2(view)
        QuickActionUtil.addQuickActionItem(qa,
                this@MoviePlayerActivity.getString(R.string.movie_player_show_property),
                IconUtil.createIconicFontDrawable(this@MoviePlayerActivity, a_2.INFO, 32, FuncColor.view),
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        qa.b()
                        MovieUtil.showProperty(this@MoviePlayerActivity, mMovieUrl)
                    }
                })
        // Captured when the popup is built, so the icon shows the state at opening and the toggle
        // writes its negation.
        val isRepeating = TPConfig.isMoviePlayerRepeating(this)
        QuickActionUtil.addQuickActionItem(qa,
                this@MoviePlayerActivity.getString(R.string.config_movie_player_repeating),
                IconUtil.createIconicFontDrawable(this@MoviePlayerActivity,
                        if (isRepeating) a_2.LOOP else a_2.RIGHT_THIN, 32, FuncColor.view),
                object : View.OnClickListener{
                    override fun onClick(view: View) {
                        qa.b()
                        // リピート設定を反転して保存
                        val pref = PrefUtil.getSharedPreferences(this@MoviePlayerActivity)
                        // If no preferences object is available, the toggle silently does nothing.
                        if (pref != null) {
                            val editor = pref.edit()
                            editor.putBoolean("MoviePlayerRepeating", !isRepeating)
                            editor.apply()
                        }
                    }
                })
        if (mBrowseUrl != null) {
            if (!mBrowseUrl!!.contains("file:///")) {
                // ファイル指定ではない場合のみブラウザ起動を許可

                QuickActionUtil.addQuickActionItem(qa,
                        this@MoviePlayerActivity.getString(R.string.browser_open_browser_button),
                        IconUtil.createIconicFontDrawable(this@MoviePlayerActivity, a_2.FORWARD, 32, FuncColor.share),
                        object : View.OnClickListener {
                            // 外部ブラウザで開く（ボタン）
                            override fun onClick(view: View) {
                                qa.b()
                                doShareByBrowserForToolbar()
                            }
                        })
            }
        }
        qa.d = 5
        qa.c()
    }

    private fun stopIfPlaying() {
        val vv = findViewById<VideoView>(R.id.video_view)
        // Only a playing player is stopped here; a paused one is left as is.
        if (vv.isPlaying) {
            h.e("stop")
            vv.stopPlayback()
        }
    }

    private fun updatePlayButtonState() {
        val ib = findViewById<ImageButton>(R.id.play_button)
        // The icon follows mPaused rather than asking the player, so every path that changes
        // playback must update mPaused first.
        if (mPaused) {
            ib.contentDescription = "play"
            ib.setImageDrawable(IconUtil.createIconicFontDrawable(this, a_2.PLAY))
        } else {
            ib.contentDescription = "stop"
            ib.setImageDrawable(IconUtil.createIconicFontDrawable(this, a_2.PAUS))
        }
    }

    private fun updateSeekBar() {
        // The same task object is reused, so removeUpdateTimeTask can cancel it by reference; each
        // call posts it once and the task then reposts itself.
        if (mUpdateTimeTask == null) {
            mUpdateTimeTask = UpdateTimeRunnable(this)
        }
        mHandler.postDelayed(mUpdateTimeTask, SEEK_BAR_UPDATE_INTERVAL_MSEC)
    }

    /**
     * 子 Activity からの応答
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        h.a("MoviePlayerActivity#onActivityResult")
        // Only SHOW_EXTERNAL_BROWSER is told apart, and it is only logged; every other request
        // code is ignored.
        when (requestCode) {
            SHOW_EXTERNAL_BROWSER ->
                // 外部ブラウザから戻った
                h.a("外部ブラウザから復帰")

            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // テーマをアプリ共通設定に合わせる
        TPCoreUtil.setupApplicationConfig(this)
        TPCoreUtil.setThemeWithoutToolbar(this)

        super.onCreate(savedInstanceState)
        h.b("MoviePlayerActivity#onCreate[" + android.os.Process.myPid() + "]")

        // メモリ状態確認用
        TPUtil.dumpMemoryUsageLog("xgc")

        // レイアウトセット - すぐ setContentView() を呼ぶ
        setContentView(R.layout.activity_movie_player)

        // Runs after setContentView because it looks up the toolbar buttons by id.
        setupToolbar()

        title = ""

        val intent = intent
        val extras = intent.extras
        // Without extras, mBrowseUrl stays "" and mMovieUrl keeps its initial "", and the title
        // stays empty.
        mBrowseUrl = ""
        if (extras != null) {
            // ブラウザ表示用URL
            mBrowseUrl = extras.getString("LOCATION")
            h.a("browse url[$mBrowseUrl]")

            // ムービー本体のURL
            mMovieUrl = extras.getString("MOVIE_URL")
            h.a("movie url[$mMovieUrl]")

            // オリジナルタイトル
            mOriginalTitle = extras.getString("TITLE")
            // TITLE is required here: the !! throws if that extra is absent.
            h.a("original title: " + mOriginalTitle!!)

            // タイトルを設定
            title = mOriginalTitle
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        h.e("destroy")
        stopIfPlaying()

        removeUpdateTimeTask()
    }

    /**
     * 画面回転等からの復帰時に Activity 状態を復元する。
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Only non-null saved values replace the fields set in onCreate; this runs before
        // onResume, so the restored URLs are the ones loaded.
        super.onRestoreInstanceState(savedInstanceState)

        val startMsec = System.currentTimeMillis()
        h.b("MoviePlayerActivity: onRestoreInstanceState")
        var str: String

        // LOCATION
        str = savedInstanceState.getString("LOCATION")
        if (str != null) {
            mBrowseUrl = str
        }

        // MOVIE_URL
        str = savedInstanceState.getString("MOVIE_URL")
        if (str != null) {
            mMovieUrl = str
        }

        // TITLE
        str = savedInstanceState.getString("TITLE")
        if (str != null) {
            mOriginalTitle = str
        }

        // The elapsed time is measured from startMsec, taken after the superclass restore.
        h.a("onRestoreInstanceState done [{elapsed}ms]", startMsec)
    }

    override fun onResume() {
        super.onResume()
        h.b("MoviePlayerActivity.onResume")

        // Resumes after the first one only seek back to the position saved in onPause and restart
        // unless the user had paused.
        if (mLoaded) {
            // Returning from another app keeps the position and the user's pause.
            val vv = findViewById<VideoView>(R.id.video_view)
            safeSeekTo(vv, mResumePosition)
            if (!mPaused) {
                vv.start()
            }
            return
        }
        // Set before posting so a second onResume cannot build the player twice; the 10 ms delay
        // moves setup out of onResume itself.
        mLoaded = true

        // プレイヤーをセットアップ
        mHandler.postDelayed(object: Runnable {
            override fun run() {
                loadInitialDataFromIntent()
            }
        }, 10)
    }

    override fun onPause() {
        super.onPause()
        // Saved in milliseconds for the next onResume.
        mResumePosition = findViewById<VideoView>(R.id.video_view).currentPosition
    }

    /**
     * 画面回転等のときに Activity 状態を保存する。
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        h.b("MoviePlayerActivity: onSaveInstanceState")
        // Uses the same keys as the intent extras, so restore and onCreate read matching names.
        outState.putString("LOCATION", mBrowseUrl)
        outState.putString("MOVIE_URL", mMovieUrl)
        outState.putString("TITLE", mOriginalTitle)
    }

    /**
     * Reposts itself every 20 ms on the activity's handler while the activity is alive. The
     * WeakReference keeps a pending post from holding a finished activity, and the chain ends once
     * the reference is cleared.
     */
    private class UpdateTimeRunnable(activity: MoviePlayerActivity) : Runnable {
        // WeakReference で Activity を保持
        private val mMoviePlayerActivityRef: WeakReference<MoviePlayerActivity> = WeakReference(activity)

        @SuppressLint("SetTextI18n")
        override fun run() {
            val activity = mMoviePlayerActivityRef.get()

            if (activity == null) {
                h.g("activity is null")
                return  // 既に開放されていると判断できる
            }

            val vv = activity.findViewById<VideoView>(R.id.video_view)
            val total = vv.duration.toLong()
            val current = vv.currentPosition.toLong()

            // VideoView reports -1 for duration when it is not ready, so nothing is drawn then but
            // the task still reposts.
            if (total >= 0) {
                // Converts position to the 0..10000 scale: current 30000 ms of a 120000 ms total
                // gives 30000 / 120000 × 10000 = 2500.
                val position = (current.toDouble() / total * 10000.0).toInt()
                val sb = activity.findViewById<SeekBar>(R.id.video_seek_bar)
                sb.progress = position

                // Both times are passed to the formatter in whole seconds, with the fraction
                // truncated.
                activity.findViewById<TextView>(R.id.video_time_text_left).text = formatTimeText(current / 1000)
                activity.findViewById<TextView>(R.id.video_time_text_right).text = formatTimeText(total / 1000)
            }

            activity.mHandler.postDelayed(this, SEEK_BAR_UPDATE_INTERVAL_MSEC)
        }

        private fun formatTimeText(current: Long): String {
            // Formats seconds as minutes:seconds, zero-padding seconds below 10: 65 gives "1:05",
            // 600 gives "10:00", and 3725 gives "62:05" because minutes never roll into hours.
            return if (current % 60 >= 10) {
                (current / 60).toString() + ":" + current % 60
            } else (current / 60).toString() + ":0" + current % 60
        }
    }

    companion object {

        // シークバー更新タイマーのインターバル（ミリ秒）
        private const val SEEK_BAR_UPDATE_INTERVAL_MSEC = 20L


        // 外部ブラウザ起動のリクエストコード
        private const val SHOW_EXTERNAL_BROWSER = 3

        @JvmStatic
        fun createIntent(activity: Context, url: String, movieUrl: String, title: String): Intent {
            // An explicit intent whose three extras are the keys onCreate reads; all three are
            // needed, since onCreate requires TITLE.
            val intent = Intent(activity, MoviePlayerActivity::class.java)

            // ブラウザ表示用URL
            intent.putExtra("LOCATION", url)

            // ムービー本体のURL
            intent.putExtra("MOVIE_URL", movieUrl)

            // Activityタイトル
            intent.putExtra("TITLE", title)

            return intent
        }
    }
}
