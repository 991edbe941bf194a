/*
 * Loads one page of up to 100 members of a color label by calling the Twitter v1 lookupUsers
 * endpoint. loadAsync gets a Twitter instance from the fragment coroutine runner. It then resolves
 * the pane's color id to a ColorBox, sorts that box's user ids, takes a slice starting at
 * mStartIndex, and calls the API through the profile rate-limit delegate. The result is null when
 * the color is unknown, the call gives nothing, or the current job has stopped.
 */
package com.fennoria.pf_tw.friend.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.ColorBox
import com.fennoria.domain.ColorLabel
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

class ColorLabelMemberLoadUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mStartIndex: Int
) {
    private val logger: MyLogger = pagerFragmentViewModel.logger
    /**
     * Set to the size of the requested slice on each load, before the API call runs.
     */
    var mRequestSize = 0

    companion object {
        /**
         * Scans every ordered color box and returns the first whose raw id matches, or logs and
         * returns null.
         */
        fun getTargetColorBox(colorId: Long): ColorBox? {
            for (colorBox in ColorLabel.allOrderedColorBoxes) {
                if (colorBox.colorBoxId.rawValue == colorId) {
                    return colorBox
                }
            }
            MyLog.ee("color id not found[$colorId]")
            return null
        }
    }

    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter): ResponseList<User>? {
        val paneParam = pagerFragmentViewModel.paneInfo.param
        val colorId = paneParam.colorId
        val target = getTargetColorBox(colorId) ?: return null
        val ids = target.userIdsForTwitter.toTypedArray()
        // Sorts as strings, not numbers: for example, "9","10","100" becomes "9","100","10".
        ids.sortWith { a1: String, a2: String -> -a1.compareTo(a2) } // 文字列として逆順に整列

        // リクエストサイズを決定
        mRequestSize = if (target.userIdsForTwitter.size - mStartIndex > 100) 100 else target.userIdsForTwitter.size - mStartIndex

        // 要求ID特定
        val targetSize = mRequestSize
        // Takes the slice; with 250 ids, start 0 gives 100 ids and start 200 gives 50.
        val targetIds = Array(targetSize) { i -> ids[mStartIndex + i] }
        logger.dd { "ids[${targetIds.joinToString { it }}]" }

        val lastTwitterRequestDelegate: LastRequestDelegate = pagerFragmentViewModel.lastTwitterRequestDelegate
        val request = "/twitter/" + pagerFragmentViewModel.paneType
        val result = lastTwitterRequestDelegate.withProfileRateLimit(request, "lookupUsers") {
            TPTwitterAPIGate(logger).call("v1.lookupUsers") {
                twitter.getV1().lookupUsers(*targetIds)
            }
        } ?: run {
            logger.i("result is null")
            return null
        }
        // Checked after the network call so a result that arrives after its job stopped is
        // discarded.
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.i("task canceled")
            return null
        }
        return result
    }

    suspend fun loadAsync(): ResponseList<User>? {
        return FragmentCoroutineRunner(pagerFragmentViewModel).runWithTwitterInstance(null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
    }
}
