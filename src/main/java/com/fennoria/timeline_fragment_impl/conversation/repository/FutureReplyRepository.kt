/*
 * Fetches the replies posted after one tweet, for a conversation view, using the tab's account.
 * fetchAsync picks the strategy. If the setting is on and the tweet's conversation_id can be read,
 * it searches that conversation and keeps tweets whose id is not below the target. Otherwise it
 * runs a search for tweets addressed to the author alongside a read of the author's later
 * timeline, indexes both by parent id and walks that index from the target. Both paths need the
 * target in the status cache with a user attached, and otherwise return null.
 */
package com.fennoria.timeline_fragment_impl.conversation.repository

import android.content.Context
import com.fennoria.db_api.DBCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.headingText
import com.fennoria.timeline_fragment_impl.conversation.ConversationTimelineFragment
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import twitter4j.Paging
import twitter4j.Query
import twitter4j.QueryResult
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User
import twitter4j.v2

/**
 *  未来の返信の取得
 */
class FutureReplyRepository(
    private val f: ConversationTimelineFragment,
    private val mStatusId: Long
) {
    private val logger: MyLogger = f.logger
    private val context: Context = f.requireContext()
    /**
     * Every API call here is wrapped by this delegate with a profile label; the two search calls
     * go through withProfileRateLimit and cast its result back to QueryResult.
     */
    private val lastTwitterRequestDelegate = f.pagerFragmentViewModel.lastTwitterRequestDelegate

    /**
     * Walks the parent-id map depth first from currentStatusId. Each list is read back to front
     * and every item is inserted at index 0, with a reply's own replies inserted straight after
     * it. For example, target T with replies [A, B], where B has reply C, yields [A, C, B]. The
     * level value is only logged.
     */
    private fun addTweetsRecursive(
        statuses: ArrayList<Status>,
        inReplyToStatusIdMap: HashMap<Long, ArrayList<Status>>,
        currentStatusId: Long,
        level: Int
    ) {
        logger.dd("[$level] [$currentStatusId]")
        inReplyToStatusIdMap[currentStatusId]?.let {
            for (i in it.indices.reversed()) {
                val status = it[i]
                statuses.add(0, status)
                if (inReplyToStatusIdMap.containsKey(status.id)) {
                    // さらに返信を追加する
                    addTweetsRecursive(statuses, inReplyToStatusIdMap, status.id, level + 1)
                }
            }
        }
    }

    /**
     * Requests only the conversation_id field through the v2 lookup. A missing tweet or a
     * TwitterException is logged and turned into null, so fetchAsync falls back instead of
     * failing.
     */
    private fun getConversationId(statusId: Long, twitter: Twitter): Long? {
        try {
            val tweetResponse = lastTwitterRequestDelegate.withProfile(null, "getTweets") {
                twitter.v2.getTweets(
                    longArrayOf(statusId),
                    null,
                    null,
                    null,
                    "conversation_id",
                    null,
                    ""
                )
            }
            if (tweetResponse.tweets.isEmpty()) {
                logger.ww("conversation_id 取得失敗(ツイートなし)")
                return null
            }
            return tweetResponse.tweets[0].conversationId
        } catch (e: TwitterException) {
            logger.ee(e)
        }
        return null
    }

    /**
     * Thread reconstruction used when conversation_id is off or unavailable; it returns an empty
     * list when nothing replies to the target.
     */
    private suspend fun getFutureReplyStatuses(twitter: Twitter): ArrayList<Status>? {
        // ユーザーを取得する
        val status: Status? = DBCache.sStatusCache.d(mStatusId)
        if (status == null) {
            logger.ww("cannot get original status[$mStatusId]")
            return null
        }
        val user = status.user
        if (user == null) {
            logger.ww("user 取得失敗[$mStatusId]")
            return null
        }

        // 以下の２種類を取得して返信をさぐる
        //   * username から抽出
        //   * 最新ツイートから抽出
        val elapsedFrom = System.currentTimeMillis()
        // Both requests run concurrently on IO inside coroutineScope. If either throws, the scope
        // cancels the other and the exception propagates to fetchAsync.
        val (queryResult: QueryResult, userTimeline: ResponseList<Status>) = coroutineScope {
            val query = async(Dispatchers.IO) {
                queryWithScreenName(user, twitter)
            }
            // Page 1 of 30 tweets newer than the target (sinceId), so only the author's own later
            // tweets, such as self-replies, come from this source.
            val paging = Paging(1, 30).apply {
                sinceId = mStatusId
            }
            val userTimeline = async(Dispatchers.IO) {
                lastTwitterRequestDelegate.withProfile(null, "getUserTimeline") {
                    twitter.getUserTimeline(user.id, paging)
                }
            }
            query.await() to userTimeline.await()
        }
        logger.ddWithElapsedTime(
            "検索結果[${queryResult.count}], " +
                "ユーザーTL[${userTimeline.size}], [{elapsed}ms]", elapsedFrom
        )

        // 結果から未来の返信のみを抽出する
        val elapsedFrom2 = System.currentTimeMillis()
        // Maps a parent tweet id to its replies in arrival order, search results first and then
        // timeline tweets. An inReplyToStatusId of 0 or less means the tweet is not a reply, so it
        // is left out.
        val inReplyToStatusIdMap = HashMap<Long, ArrayList<Status>>()
        run {
            logger.dd("検索結果: ${queryResult.tweets.size}")
            for (item in queryResult.tweets) {
                val inReplyToStatusId = item.inReplyToStatusId
                logger.dd(" [${item.id}] (@${item.user?.screenName}) reply to [$inReplyToStatusId]")
                if (inReplyToStatusId > 0) {
                    if (!inReplyToStatusIdMap.containsKey(inReplyToStatusId)) {
                        inReplyToStatusIdMap[inReplyToStatusId] = ArrayList()
                    }
                    inReplyToStatusIdMap[inReplyToStatusId]!!.add(item)
                }
            }
            logger.dd("ユーザーTL: ${userTimeline.size}")
            for (item in userTimeline) {
                val inReplyToStatusId = item.inReplyToStatusId
                if (inReplyToStatusId > 0) {
                    if (!inReplyToStatusIdMap.containsKey(inReplyToStatusId)) {
                        inReplyToStatusIdMap[inReplyToStatusId] = ArrayList()
                    }
                    inReplyToStatusIdMap[inReplyToStatusId]!!.add(item)
                }
            }
        }
        logger.ddWithElapsedTime("inReplyToStatusId map[${inReplyToStatusIdMap.size}] elapsed[{elapsed}ms]",
            elapsedFrom2)

        // 未来の返信をさぐる
        val statuses = ArrayList<Status>()
        // Only chains that start at the target survive, so unrelated replies to the author found
        // by the search are dropped here.
        addTweetsRecursive(statuses, inReplyToStatusIdMap, mStatusId, 0)
        logger.ddWithElapsedTime("未来返信の探索結果[${statuses.size}] elapsed[{elapsed}ms]", elapsedFrom2)

        return statuses
    }

    /**
     * Uses a search already narrowed to the thread, so no parent map is needed; the search result
     * order is kept as is.
     */
    private suspend fun getFutureReplyStatusesByConversationId(
        twitter: Twitter,
        conversationId: Long
    ): ArrayList<Status>? {
        // ユーザーを取得する
        val status: Status? = DBCache.sStatusCache.d(mStatusId)
        if (status == null) {
            logger.ww("cannot get original status[$mStatusId]")
            return null
        }
        val user = status.user
        if (user == null) {
            logger.ww("user 取得失敗[$mStatusId]")
            return null
        }

        // conversation_id で対象を絞り込んで検索
        val elapsedFrom = System.currentTimeMillis()
        val queryResult = withContext(Dispatchers.IO) {
            queryWithConversationId(twitter, user, conversationId)
        }
        logger.ddWithElapsedTime("検索結果[${queryResult.count}], [{elapsed}ms]", elapsedFrom)

        // 未来の返信のみを抽出する
        val elapsedFrom2 = System.currentTimeMillis()
        val statuses = ArrayList<Status>()
        logger.dd("検索結果: ${queryResult.tweets.size}, targetTweet=${tweetDumpText(status)}")
        run {
            for (queryResultStatus in queryResult.tweets) {
                // Tweet ids grow with posting time, so an id below mStatusId is an earlier tweet
                // in the thread and is skipped. An equal id is kept, so the target itself stays if
                // the search returns it.
                if (queryResultStatus.id < mStatusId) {
                    logger.dd("skip: ${queryResultStatus.id} ${tweetDumpText(queryResultStatus)}")
                } else {
                    statuses.add(queryResultStatus)
                }
            }
        }
        logger.ddWithElapsedTime("未来返信の探索結果[${statuses.size}] elapsed[{elapsed}ms]", elapsedFrom2)

        return statuses
    }

    private fun queryWithConversationId(
        twitter: Twitter,
        user: User,
        conversationId: Long
    ): QueryResult {
        // Builds the search text from conversation_id:, to: and from: operators on the author's
        // screen name; this conversation query is used only on the conversation_id path.
        val queryString = "conversation_id:$conversationId to:${user.screenName} " +
            "OR from:${user.screenName}"
        val query = Query(queryString)
        // The result count comes from configuration, and the same setting is used by both search
        // queries.
        query.count = TPConfig.conversationSearchCount.value
        logger.dd("query[$queryString] [${query.count}]")
        return lastTwitterRequestDelegate.withProfileRateLimit(null, "search") {
            twitter.search(query)
        } as QueryResult
    }

    /**
     * Matches any recent tweet addressed to the author, not only the thread; the reply-map walk
     * does the filtering afterwards.
     */
    private fun queryWithScreenName(user: User, twitter: Twitter): QueryResult {
        val queryString = "to:${user.screenName}"
        val query = Query(queryString)
        query.count = TPConfig.conversationSearchCount.value
        logger.dd("query[$queryString] [${query.count}]")
        return lastTwitterRequestDelegate.withProfileRateLimit(null, "search") {
            twitter.search(query)
        } as QueryResult
    }

    /**
     * Log-only label made of the formatted creation time and the status heading text with argument
     * 20.
     */
    private fun tweetDumpText(status: Status): String {
        return "(${TPDateTimeUtil.formatDateText(context, status.createdAt)}) [${status.headingText(20)}]"
    }

    /**
     * Entry point; all network work runs on IO and the result is null on failure.
     */
    suspend fun fetchAsync(): ArrayList<Status>? {
        return withContext(Dispatchers.IO) {
            try {
                val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)

                // When the setting is off or the conversation id lookup yields null, the older
                // map-walk search is used.
                if (TPConfig.useConversationIdForConversationSearch.value) {
                    val conversationId = getConversationId(mStatusId, twitter)
                    if (conversationId != null) {
                        logger.dd("conversation_id 方式で取得する")
                        getFutureReplyStatusesByConversationId(twitter, conversationId)
                    } else {
                        logger.ww("conversation_id が取得できないので fallback")
                        getFutureReplyStatuses(twitter)
                    }
                } else {
                    logger.dd("旧方式で検索する")
                    getFutureReplyStatuses(twitter)
                }
            } catch (e: TwitterException) {
                logger.e(e)
                // The toast is shown on the Main dispatcher because it touches the UI; null is
                // returned afterwards.
                withContext(Dispatchers.Main) {
                    CoroutineUtil.showCommonTwitterErrorMessageToast(context, e)
                }
                null
            }
        }
    }
}
