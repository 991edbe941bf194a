/*
 * Fetches the retweets of one status and stores them as raw JSON dumps. loadAsync hands the work
 * to FragmentCoroutineRunner.runWithTwitterInstance, which supplies the Twitter instance. The
 * fetch goes through the pager view model's request delegate under a profile name built from the
 * fragment's pane type, and a non-null result is saved before it is returned.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.timeline_repository.repository.TwitterRepository
import jp.quasatro.util.MyLogger
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter

class RetweetedUsersLoadUseCase(
    private val f: TimelineFragment,
    private val mTargetStatusId: Long
) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): ResponseList<Status>? {
        return FragmentCoroutineRunner.runWithTwitterInstance(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }

    private fun doInBackgroundWithInstanceFragment(
            twitter: Twitter,
            fragment: TimelineFragment
    ): ResponseList<Status>? {
        val result = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/" + fragment.paneType, "getRetweets") {
            twitter.getRetweets(mTargetStatusId)
        }
        // When the delegate returns null, nothing is saved and loadAsync returns null.
        if (result == null) {
            logger.i("result is null")
            return null
        }
        saveToDatabase(result)
        return result
    }

    private fun saveToDatabase(statusList: ResponseList<Status>) {
        val start = System.currentTimeMillis()
        val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statusList)
        logger.ddWithElapsedTime("dumpInfo gathered [" + dumpInfoList.size + "] elapsed[{elapsed}ms]", start)
        // Every gathered dump entry is stored under RowType.STATUS.
        f.rawDataRepository.saveJsonDumpDataList(dumpInfoList, RowType.STATUS)
    }
}
