/*
 * Loads a page of up to 100 user profiles from the members of one color label, for a user
 * timeline. loadAsync gets a Twitter instance and passes it to doInBackgroundWithInstanceFragment.
 * That method finds the ColorBox matching the pane's colorId and sorts its user ids in descending
 * string order. It then takes a window starting at mStartIndex and looks those ids up through the
 * rate-limit wrapper. It returns null when no box matches or when the current job has stopped
 * running.
 */
package com.fennoria.pf_tw_timeline_fragment.friend.usecase

import androidx.annotation.WorkerThread
import com.fennoria.domain.ColorBox
import com.fennoria.domain.ColorLabel
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_timeline_fragment.friend.TwUserTimelineFragment
import java.util.Arrays
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class ColorLabelMemberLoadUseCase(private val f: TwUserTimelineFragment, private val mStartIndex: Int) {
    private val logger: MyLogger = f.logger
    /**
     * Holds the size of the last requested window and stays 0 if no box was found.
     */
    var mRequestSize = 0

    suspend fun loadAsync(): ResponseList<User>? {
        return FragmentCoroutineRunner.runWithTwitterInstance(f, null) @WorkerThread { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }

    @Throws(TwitterException::class)
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TwUserTimelineFragment): ResponseList<User>? {
        val colorId = fragment.paneInfo.param.colorId

        val targetColorBox = getTargetColorBox(colorId) ?: return null


        // mStartIndex からの100個を選択する
        val ids = arrayOfNulls<String>(targetColorBox.userIdsForTwitter.size)
        var index = 0
        for (userId in targetColorBox.userIdsForTwitter) {
            ids[index] = userId
            index++
        }

        // 降順
        Arrays.sort(ids) { lhs, rhs -> -lhs!!.compareTo(rhs!!) }

        // [mStartIndex+0, mStartIndex+99]
        val requestSize: Int = if (targetColorBox.userIdsForTwitter.size - mStartIndex > 100) {
            100
        } else {
            targetColorBox.userIdsForTwitter.size - mStartIndex
        }
        // For example, with 250 ids and mStartIndex 200, 50 remain, so 50 are requested; with
        // mStartIndex 0, the window is capped at 100.
        mRequestSize = requestSize
        val targetIds = arrayOfNulls<String>(requestSize)
        for (i in 0 until mRequestSize) {
            // The ids are compared as strings, so the descending order is by character, not by
            // number: "9" comes before "10".
            targetIds[i] = ids[mStartIndex + i]!!
        }
        logger.dd("ids[" + targetIds.joinToString() + "]")

        val friendsList = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/${fragment.paneType}", "lookupUsers") {
            twitter.lookupUsers(*targetIds)
        }
        if (friendsList == null) {
            logger.i("result is null")
        } else {
            // The job check is made only when a result came back; a result for a job that has
            // stopped is dropped and null is returned.
            if (!fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
                logger.i("task canceled")
                return null
            }
        }
        return friendsList
    }

    companion object {
        // 対象のColorBoxを見つける
        fun getTargetColorBox(id: Long): ColorBox? {
            // The first box whose rawValue equals id is returned.
            for (colorBox in ColorLabel.allOrderedColorBoxes) {
                if (colorBox.colorBoxId.rawValue == id) {
                    return colorBox
                }
            }
            MyLog.ee("color id not found[$id]")
            return null
        }
    }
}
