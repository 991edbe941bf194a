/*
 * Fetches one tweet by id for a conversation timeline, caches it when the fetch succeeds, and
 * flags failures that look like a protected account. fetchAsync runs getStatus on
 * Dispatchers.Default and turns a TwitterException into a null status plus the kept exception. It
 * then works out privateAccount from that exception's message. getStatus sends showStatus through
 * the view model's per-profile rate-limit wrapper.
 */
package com.fennoria.pf_tw_timeline_fragment.conversation.repository

import com.fennoria.db_api.DBCache
import com.fennoria.pf_tw_timeline_fragment.conversation.TwConversationTimelineFragment
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.TwitterException

class OneStatusTwitterDataStore(
    private val f: TwConversationTimelineFragment,
    val targetStatusId: Long,
) {
    private val logger: MyLogger = f.logger

    data class Result(val status: Status?, val privateAccount: Boolean, val exception: TwitterException?)

    suspend fun fetchAsync(): Result {
        var exception: TwitterException? = null
        val status = withContext(Dispatchers.Default) {
            try {
                getStatus()
            } catch (e: TwitterException) {
                // The exception is stored from inside the withContext block and read once it
                // returns; exceptions other than TwitterException are not caught here and still
                // propagate.
                exception = e
                null
            }
        }
        val privateAccount = if (status == null) {
            val errorMessage = exception?.message
            logger.ww("error message[$errorMessage]")
            // This is true only when the message contains both "403" and this phrase, so a null
            // message gives false.
            errorMessage != null && errorMessage.contains("403") && errorMessage.contains("The request is understood")
        } else {
            false
        }
        /**
         * Only a fetched status is cached, keyed by its own id.
         */
        status?.let { DBCache.sStatusCache.put(it.id, it) } //発言をキャッシュ
        return Result(status, privateAccount, exception)
    }


    @Throws(TwitterException::class)
    fun getStatus(): Status {
        logger.dd("start, target[$targetStatusId]")
        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
        // The path and method name label this showStatus call in the rate-limit wrapper, which may
        // return null.
        val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/${f.paneType}", "showStatus") {
            twitter.showStatus(targetStatusId)
        }
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        if (result == null) {
            logger.ii("result is null")
        }
        return result!!
    }
}
