/*
 * Drives emoji animation in a timeline list with a polling loop that runs in the fragment's
 * lifecycle scope. startAnimationTimer sets the alive flag and launches start(), and
 * stopAnimationTimer clears that flag so the loop ends on its next check and turns animation off
 * in the adapter. Each pass publishes the drawable count and frame rate to Stats and may force a
 * GC. It then either redraws at about 15 frames per second or idles, depending on scrolling and
 * recent activity.
 */
package com.fennoria.pf_mst_timeline_fragment

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.Stats
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class EmojiAnimationCoroutine(private val f: TimelineFragment) {
    private val logger = f.logger
    private var mAnimationTimerAlive: Boolean = false
    private var mAnimationJob: Job? = null

    private suspend fun start() {
        logger.dd("start animation-timer(delay)")
        // Waits 700 ms before the first pass, so the alive flag is first checked only after this
        // wait.
        delay(700)
        logger.dd("start animation-timer(waken)")
        var lastGcTime = 0L
        val needParodicGcDrawableCount = 200
        val needParodicGcTimeSpanMs = 3000
        val stopAnimationThresholdInMs = 5000
        val FPS = 15
        while (mAnimationTimerAlive) {
            val animationDrawableCount = f.mAdapter?.animationDrawableCount ?: 0
            Stats.animationDrawableCount = animationDrawableCount
            Stats.animationFPS = FPS

            fun stateAni() {
                f.mAdapter?.animationState = true
                f.mAdapter?.notifyDataSetChangedForEmojiRedrawing(false)
            }

            fun stateNoAni() {
                f.mAdapter?.animationState = false
            }

            if (animationDrawableCount == 0) {
                logger.dd("アニメーション用Drawableがないのでアニメーションしない")
                delay(1000)
                continue
            }
            // GC runs only with 200 or more drawables and more than 3000 ms since the last one;
            // lastGcTime starts at 0, so the first pass that qualifies always triggers it.
            if (animationDrawableCount >= needParodicGcDrawableCount &&
                (lastGcTime + needParodicGcTimeSpanMs) < System.currentTimeMillis()
            ) {
                var gcElapsedMs = System.currentTimeMillis() - lastGcTime
                logger.dd("アニメーション用Drawableが" + needParodicGcDrawableCount + "個以上あるので定期的にGCする: " + animationDrawableCount + " ($gcElapsedMs" + "ms)")
                lastGcTime = System.currentTimeMillis()
                System.gc()
            }
            if (f.isFastScrolling) {
                    logger.dd("スクロール中なのでアニメーションしない")
                    stateNoAni()
                delay(500)
            } else if (System.currentTimeMillis() - f.viewModel.mLastTimelineNotifiedToStopAnimationAt < 500) {
                logger.dd("CW開閉中なのでアニメーションしない")
                delay(500)
            } else if (System.currentTimeMillis() - f.viewModel.mLastScrolledOrTabActivatedTime > stopAnimationThresholdInMs) {
                // しばらくスクロールもタブ切替もないのでアニメーションを止める
                stateNoAni()
                // Polls once a second here instead of at the frame rate.
                delay(1000)
            } else {
                stateAni()
                // 1000 / 15 = 66.67, and toLong truncates this to 66 ms per frame.
                val delayMs = (1000 / FPS.toDouble()).toLong()
                delay(delayMs)
            }
        }
        // Runs only when the loop exits through the flag; a cancelled job throws out of its delay
        // and never gets here.
        f.mAdapter?.animationState = false
        logger.dd("stop animation-timer")
    }

    fun startAnimationTimer() {
        if (TPConfig.enableAnimationEmoji.value) {
            mAnimationTimerAlive = true
            // 開始
            mAnimationJob?.cancel()
            mAnimationJob = f.lifecycleScope.launchWhenResumed {
                start()
            }
        } else {
            logger.dd("アニメーション絵文字が無効なのでタイマーを作らない")
        }
    }

    fun stopAnimationTimer() {
        // Does not cancel the job, so the loop stops only after its current delay of up to 1000
        // ms.
        mAnimationTimerAlive = false
    }
}
