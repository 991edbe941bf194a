/*
 * Fetches the retweets of one status through the Twitter v1 API and saves their raw JSON to the
 * fragment's raw data repository. loadAsync gets a Twitter instance from the fragment's coroutine
 * runner and runs the fetch under a rate limit keyed by pane. A non-null result is saved before it
 * is returned.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.RowType
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.timeline_repository.repository_tw.TwitterRepository
import jp.quasatro.util.MyLogger
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter

class RetweetedUsersLoadUseCase(
    private val f: LegacyTimelineFragment,
    val mTargetStatusId: Long,
) {
    private val logger: MyLogger = f.logger

    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter): ResponseList<Status>? {
        // The key separates rate limiting by pane: a paneType of X gives "/twitter/X".
        val key = "/twitter/${f.paneType}"
        val results = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(key, "getRetweets") {
            val gate = TPTwitterAPIGate(logger)
            gate.call("v1.getRetweets") {
                twitter.getV1().getRetweets(mTargetStatusId)
            }
        }
        // A null result is returned as is, and nothing is saved.
        if (results == null) {
            logger.i("result is null")
            return null
        } else {
            saveToDatabase(results)
        }
        return results
    }

    private fun saveToDatabase(result: ResponseList<twitter4j.Status>) {
        val start = System.currentTimeMillis()
        // Elapsed time covers only the gathering; all dumps are then saved as STATUS rows in one
        // call.
        val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(result)
        logger.ddWithElapsedTime("dumpInfo gathered [" + dumpInfoList.size + "] elapsed[{elapsed}ms]", start)
        f.rawDataRepository.saveJsonDumpDataList(dumpInfoList, RowType.STATUS)
    }

    suspend fun loadAsync(): ResponseList<Status>? {
        // The block's result is passed back, so the caller gets null when the fetch returned null.
        return FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance(null) {
            doInBackgroundWithInstanceFragment(it)
        }
    }
}
