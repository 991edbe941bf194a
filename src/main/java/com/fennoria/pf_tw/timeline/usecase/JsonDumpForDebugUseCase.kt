/*
 * Produces the raw JSON text of one tweet, profile or direct message event, chosen by the
 * constructor's id and type, for debug display. dumpAsync runs the work through the fragment's
 * coroutine runner, which hands a Twitter instance to doInBackgroundWithInstanceFragment. That
 * method first tries the JSON stored in RawDataRepository and only calls the API when nothing is
 * stored there. Profiles have no stored copy, so they always come from the API.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.db_api.RawDataRepository
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import jp.quasatro.util.MyLogger
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

class JsonDumpForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetId: Long,
    private val mType: Type,
    private val rawDataRepository: RawDataRepository
) {
    enum class Type {
        Tweet,
        Profile,
        DM_EVENT,
    }

    private val logger: MyLogger = f.logger

    suspend fun dumpAsync(): String? {
        return FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance(null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
    }

    /**
     * The return statements inside run leave this whole method, not just the run block, so a
     * stored JSON skips the API call below.
     */
    fun doInBackgroundWithInstanceFragment(twitter: Twitter): String? {
        // DB バックアップから読み込み
        run {
            logger.i("json data not found[$mTargetId], try to reload...")

            // Only DM_EVENT and Tweet have a stored copy; a null result from the repository falls
            // through to the API path.
            when (mType) {
                Type.DM_EVENT -> {
                    val json = rawDataRepository.loadDMEventJson(mTargetId)
                    if (json != null) {
                        logger.ii("load from DB[$mTargetId]")
                        return json
                    }
                }
                Type.Tweet -> {
                    val json = rawDataRepository.loadStatusJson(mTargetId)
                    if (json != null) {
                        logger.ii("load from DB[$mTargetId]")
                        return json
                    }
                }
                else -> {
                    // 今のところ指定なし
                }
            }
        }

        // API 読み込み
        logger.ii("load via API[$mTargetId][$mType]")

        // This when lists every Type value, so it needs no else branch; adding a new Type makes it
        // fail to compile until a case is added here.
        val data = when (mType) {
            Type.DM_EVENT -> twitter.showDirectMessage(mTargetId)
            Type.Tweet -> twitter.showStatus(mTargetId)
            Type.Profile -> twitter.showUser(mTargetId)
        }
        // The raw JSON comes from twitter4j's TwitterObjectFactory for the object just fetched.
        return TwitterObjectFactory.getRawJSON(data)
    }
}
