/*
 * Drives emoji animation for a timeline fragment with a loop coroutine in the fragment's
 * lifecycleScope that repeatedly redraws the adapter's emoji. startAnimationTimer sets the alive
 * flag and replaces any running job. stopAnimationTimer only clears the flag. The loop then exits
 * at its next check and turns the adapter's animation state off. Each pass also records drawable
 * count and frame rate in Stats. It also skips frames while scrolling, while the view model has
 * asked animation to stop, or after a period with no scrolling or tab activation.
 */
package com.fennoria.pf_fediverse.mst_timeline

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.ui.LoadingEmojiImageCounter
import com.fennoria.domain.Stats
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EmojiAnimationCoroutine(private val f: LegacyTimelineFragment) {
    private val logger = f.logger

    /**
     * Read once per loop pass, so a stop takes effect only after the current delay ends.
     */
    private var mAnimationTimerAlive = false
    private var mAnimationJob: Job? = null

    private suspend fun start() {
        logger.dd { "start animation-timer(delay)" }
        delay(1000)
        logger.dd { "start animation-timer(waken)" }
        var lastGcCalledAt = 0L
        val minimumGcIntervalMillis = 3000
        val gcThreshold = 200
        while (mAnimationTimerAlive) {
            val waitMillis = TPConfig.emojiAnimationDuration.value
            // Frames per second. With more than 3 loading images it is 5, a 200ms delay. With
            // waitMillis 3000 it is 8, a 125ms delay. Otherwise it is 15, a 66ms delay, because
            // 1000/15 is truncated by toLong.
            val interval = when {
                LoadingEmojiImageCounter.loadingImageUrlCountSize > 3 -> 5
                waitMillis < 5000 -> 8
                else -> 15
            }

            // アニメーション用Drawableをカウントし、一定以上あれば定期的にGCを呼ぶ
            val drawableCount = f.mAdapter?.getAnimationDrawableCount() ?: 0
            Stats.animationDrawableCount = drawableCount
            Stats.animationFPS = interval

            if (drawableCount == 0) {
                logger.dd { "アニメーション用Drawableがないのでアニメーションしない" }
                delay(1000)
                continue
            }
            // GC runs at most once per 3000ms and only with 200 or more drawables. Because
            // lastGcCalledAt starts at 0, the first qualifying pass always triggers it.
            if (drawableCount >= gcThreshold && (lastGcCalledAt + minimumGcIntervalMillis < System.currentTimeMillis())) {
                logger.dd { "アニメーション用Drawableが${gcThreshold}個以上あるので定期的にGCする: $drawableCount (${System.currentTimeMillis() - lastGcCalledAt}ms)" }
                lastGcCalledAt = System.currentTimeMillis()
                System.gc()
            }

            if (f.isFastScrolling) {
                logger.dd { "スクロール中なのでアニメーションしない" }
                f.mAdapter?.setAnimationState(false)
                delay(500)
                continue
            }
            val currentTimeMillis = System.currentTimeMillis()
            // Pauses animation for 500ms after the view model signals a stop.
            if (currentTimeMillis - f.viewModel.mLastTimelineNotifiedToStopAnimationAt < 500) {
                logger.dd { "CW開閉中なのでアニメーションしない" }
                delay(500)
                continue
            }
            // Example: with waitMillis 5000 and 6000ms since the last scroll or tab activation,
            // animation is turned off and rechecked after 1s.
            if (currentTimeMillis - f.viewModel.mLastScrolledOrTabActivatedTime > waitMillis) {
                f.mAdapter?.setAnimationState(false)
                delay(1000)
                continue
            }
            f.mAdapter?.setAnimationState(true)
            f.mAdapter?.notifyDataSetChangedForEmojiRedrawing(false)
            delay((1000.0 / interval).toLong())
        }
        f.mAdapter?.setAnimationState(false)
        logger.dd { "stop animation-timer" }
    }

    fun startAnimationTimer() {
        if (!TPConfig.enableAnimationEmoji.value) {
            logger.dd { "アニメーション絵文字が無効なのでタイマーを作らない" }
            return
        }
        mAnimationTimerAlive = true
        // Cancelling the previous job before launching keeps a single loop running.
        mAnimationJob?.cancel()
        mAnimationJob = f.lifecycleScope.launch {
            start()
        }
    }

    /**
     * The job is not cancelled here; the loop ends at its next flag check.
     */
    fun stopAnimationTimer() {
        mAnimationTimerAlive = false
    }
}
