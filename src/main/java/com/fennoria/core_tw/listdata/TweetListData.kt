/*
 * Works like the status row but holds a TweetWrap under type TW_TWEET: constructors seed the
 * shared tweet cache keyed by the row id, and the tweet getter serves from that cache or loads
 * from the raw data repository on a miss.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.TweetWrap
import com.fennoria.domain_tw.TwitterDBCache
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class TweetListData : ListData, KoinComponent {

    override var pinnedTweet: Boolean = false

    fun pinnedTweet(pinnedTweet: Boolean): TweetListData {
        this.pinnedTweet = pinnedTweet
        return this
    }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    val tweet: TweetWrap?
        get() {
            val tweetWrap: TweetWrap? =
                TwitterDBCache.sTweetCache.get(idAsLong)               // キャッシュから
            if (tweetWrap != null) {
                return tweetWrap
            }
            logger.dd { "load from db[" + id + "], caller: " + MyLog.callerMethodName }
            return rawDataRepository.loadTweetWrap(logger, idAsLong)
        }

    /**
     * The row id comes from the wrapped tweet's own id, so the cache key and the row id match.
     */
    constructor(tweetWrap: TweetWrap) : super(ListData.Type.TW_TWEET, DataId(tweetWrap.tweet.id)) {
        TwitterDBCache.sTweetCache.put(idAsLong, tweetWrap)             // メモリキャッシュ
    }

    constructor(statusId: Long, tweetWrap: TweetWrap?) : super(ListData.Type.TW_TWEET, DataId(statusId)) {
        if (tweetWrap != null) {
            TwitterDBCache.sTweetCache.put(idAsLong, tweetWrap)          // メモリキャッシュ
        }
    }

    override fun toString(): String {
        // Reads through the tweet getter, so printing a row whose tweet is not cached can query
        // the repository; statusId prints null if that load returns null.
        return "TweetListData(statusId=${tweet?.tweet?.id}, pinnedTweet=$pinnedTweet)"
    }

    private val logger: MyLogger by lazy { MyLogger("[TweetListData]: ") }
}
