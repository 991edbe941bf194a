/*
 * Finds the replies posted after one tweet so the conversation timeline can show them. fetchAsync
 * picks a path. If the config flag is on, the V2 key is enabled and the tweet's conversation_id
 * can be looked up, one conversation_id search is run. Otherwise it runs a "to:" search and the
 * author's newest timeline page in parallel, groups both by in-reply-to id and walks the reply
 * tree down from the tweet. Both paths read the original tweet from DBCache.sStatusCache and
 * return null if it or its user is missing.
 */
package com.fennoria.pf_tw_timeline_fragment.conversation.repository

import android.content.Context
import com.fennoria.db_api.DBCache
import com.fennoria.pf_tw_timeline_fragment.conversation.TwConversationTimelineFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.headingText
import com.fennoria.shared_core.util.isEnableV2APIKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import twitter4j.Paging
import twitter4j.Query
import twitter4j.QueryResult
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User
import twitter4j.v2

/**
 * The context is read with requireContext at construction, so the fragment must already be
 * attached when this repository is created, or construction throws.
 */
internal class FutureReplyRepository(
    val f: TwConversationTimelineFragment,
    private val mStatusId: Long
) {
    val logger = f.logger
    val context: Context = f.requireContext()
    val lastTwitterRequestDelegate = f.pagerFragmentViewModel.lastTwitterRequestDelegate

    /**
     * Returns null either when a path gives up on a missing cached tweet or when a
     * TwitterException reaches this catch; in the second case the error is also shown to the user.
     */
    suspend fun fetchAsync(): ArrayList<Status>? = withContext(Dispatchers.IO) {
        try {
            val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
            if (TPConfig.useConversationIdForConversationSearch.value) {
                if (twitter.isEnableV2APIKey()) {
                    // conversation_id を使う新方式
                    val conversationId = getConversationId(mStatusId, twitter)
                    // getConversationId catches its own TwitterException and returns null, so a
                    // failed lookup lands here in the fallback instead of in the catch below.
                    if (conversationId != null) {
                        logger.dd("conversation_id 方式で取得する")
                        return@withContext getFutureReplyStatusesByConversationId(twitter, conversationId)
                    } else {
                        // conversation_id 取得に失敗した場合は旧方式にフォールバック
                        logger.ww("conversation_id が取得できないので fallback")
                        return@withContext getFutureReplyStatuses(twitter)
                    }
                }
            }

            // 旧方式
            logger.dd("旧方式で検索する")
            // Reached when the config flag is off or the account has no V2 key; errors from this
            // call still reach the catch below.
            getFutureReplyStatuses(twitter)

        } catch (e: TwitterException) {
            logger.e(e)
            // The error toast or dialog touches UI, so it is shown on the Main dispatcher, while
            // the rest of the method runs on IO.
            withContext(Dispatchers.Main) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
            null
        }
    }

    /**
     * Result holds only tweets reachable from mStatusId through inReplyToStatusId links among the
     * fetched tweets; an empty list means none were found.
     */
    private suspend fun getFutureReplyStatuses(twitter: Twitter): ArrayList<Status>? {
        // 元ツイートをキャッシュから復元
        val originalStatus: Status? = DBCache.sStatusCache.get(mStatusId) as Status?
        if (originalStatus == null) {
            logger.ww("cannot get original status[$mStatusId]")
            return null
        }
        val user = originalStatus.user
        if (user == null) {
            logger.ww("user 取得失敗[$mStatusId]")
            return null
        }

        // 検索とユーザータイムライン取得を並列に実行
        val beforeTime = System.currentTimeMillis()

        // 1) 検索結果を取得
        // 2) ユーザーのタイムライン(最新1ページ)を取得
        val (queryResult, userTimeline) = coroutineScope {
            val deferredQueryResult = async(Dispatchers.IO) {
                queryWithScreenName(user, twitter)
            }

            // 対象ユーザーのユーザータイムライン取得
            val paging = Paging(1, 30)
            // Page 1 with 30 items, limited to tweets newer than the original, so the timeline
            // only adds replies the author posted after it.
            paging.sinceId = mStatusId

            val deferredUserTimeline = async(Dispatchers.IO) {
                // Checked inside the async block, so a restriction fails this request and, through
                // coroutineScope, the whole old-style fetch.
                RemoteConfigRestrictionUtil.throwIfUserTimelineRestricted(logger, f.tabAccountId)
                lastTwitterRequestDelegate.withProfile(
                    taskType = null,
                    caption = "getUserTimeline",
                ) {
                    twitter.getUserTimeline(user.id, paging)
                }
            }

            val queryResult = deferredQueryResult.await()
            val userTimeline = deferredUserTimeline.await()

            Pair(queryResult, userTimeline)
        }
        logger.ddWithElapsedTime("検索結果[" + queryResult.count + "], ユーザーTL[" + userTimeline.size + "], [{elapsed}ms]", beforeTime)

        val startMs = System.currentTimeMillis()

        // 2-1. 結果を inReplyToStatusId 毎にグループ化
        val inReplyToMap = HashMap<Long, ArrayList<Status>>()

        logger.dd("検索結果: " + queryResult.tweets.size)
        // Tweets whose inReplyToStatusId is not positive are not replies and are dropped; each
        // remaining tweet is appended to the list keyed by its parent id, in search order.
        for (status in queryResult.tweets) {
            val replyToStatusId = status.inReplyToStatusId
            val user = status.user
            logger.dd(" [" + status.id + "] (@" + user?.screenName + ") reply to [" + replyToStatusId + "]")
            if (replyToStatusId > 0) {
                var inReplyToList: ArrayList<Status>?
                inReplyToList = inReplyToMap[replyToStatusId]
                if (inReplyToList == null) {
                    inReplyToList = ArrayList()
                    inReplyToMap[replyToStatusId] = inReplyToList
                }
                inReplyToList.add(status)
            }
        }

        logger.dd("ユーザーTL: " + userTimeline.size)
        // Same grouping for the author's own tweets, so the author's replies can link branches
        // that the "to:" search alone would not connect.
        for (status in userTimeline) {
            val replyToStatusId = status.inReplyToStatusId
            if (replyToStatusId > 0) {
                var inReplyToList: ArrayList<Status>?
                inReplyToList = inReplyToMap[replyToStatusId]
                if (inReplyToList == null) {
                    inReplyToList = ArrayList()
                    inReplyToMap[replyToStatusId] = inReplyToList
                }
                inReplyToList.add(status)
            }
        }

        logger.ddWithElapsedTime("inReplyToStatusId map[" + inReplyToMap.size + "] elapsed[{elapsed}ms]", startMs)

        // 2-2. ツイートを inReplyToStatusId 毎に再帰的に取得
        //
        // mStatusId 以外から返信が付いて、それがユーザーTLから取得できなかった場合はツリーが途切れてしまう。

        val resultList = ArrayList<Status>()
        // Starts the walk at the original tweet with depth 0; the depth is used only in the log
        // line.
        addTweetsRecursive(resultList, inReplyToMap, mStatusId, 0)

        logger.ddWithElapsedTime("未来返信の探索結果[" + resultList.size + "] elapsed[{elapsed}ms]", startMs)

        return resultList
    }

    /**
     * Children are visited from last to first and each is inserted at index 0, and its own replies
     * are inserted right after it. Example: the original has replies [A, B] and B has reply C. B
     * gives [B], then C gives [C, B], then A gives [A, C, B].
     */
    private fun addTweetsRecursive(resultList: ArrayList<Status>, inReplyToMap: HashMap<Long, ArrayList<Status>>, statusId: Long, nestedCount: Int) {
        logger.dd("[$nestedCount] [$statusId]")
        val inReplyToList = inReplyToMap[statusId]
        inReplyToList?.let {
            for (i in inReplyToList.indices.reversed()) {
                val s = inReplyToList[i]
                resultList.add(0, s)
                // これで返信が取得できたら、さらに段を深くして再帰的検索
                if (inReplyToMap.containsKey(s.id)) {
                    addTweetsRecursive(resultList, inReplyToMap, s.id, nestedCount + 1)
                }
            }
        }
    }

    // conversation_id で検索する新方式
    private suspend fun getFutureReplyStatusesByConversationId(twitter: Twitter, conversationId: Long): ArrayList<Status>? {
        // 元ツイートをキャッシュから復元
        val originalStatus: Status? = DBCache.sStatusCache.get(mStatusId) as Status?
        if (originalStatus == null) {
            logger.ww("cannot get original status[$mStatusId]")
            return null
        }
        val user = originalStatus.user
        if (user == null) {
            logger.ww("user 取得失敗[$mStatusId]")
            return null
        }

        val beforeTime = System.currentTimeMillis()

        // 検索結果を取得
        val queryResult = withContext(Dispatchers.IO) {
            queryWithConversationId(twitter, user, conversationId)
        }
        logger.ddWithElapsedTime("検索結果[" + queryResult.count + "], [{elapsed}ms]", beforeTime)

        val startMs = System.currentTimeMillis()

        // 元ツイート以後の未来ツイートだけ抜き出す（無駄切り捨て）
        val resultList = ArrayList<Status>()
        logger.dd("検索結果: " + queryResult.tweets.size + ", targetTweet=" + originalStatus.tweetDumpText())
        for (status in queryResult.tweets) {
            if (status.id < mStatusId) {
                logger.dd("skip: " + status.id + " " + status.tweetDumpText())
                continue
            }
            resultList.add(status)
        }

        logger.ddWithElapsedTime("未来返信の探索結果[" + resultList.size + "] elapsed[{elapsed}ms]", startMs)

        return resultList
    }

    // conversation_idを取得してツイートをルックアップ(V2 API)
    private fun getConversationId(statusId: Long, twitter: Twitter): Long? {
        try {
            val tweetsResponse = lastTwitterRequestDelegate.withProfile(
                taskType = null,
                caption = "getTweets",
            ) {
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
            if (tweetsResponse.tweets.isEmpty()) {
                logger.ww("conversation_id 取得失敗(ツイートなし)")
                return null
            } else {
                // The conversation id may itself be null, which again leads fetchAsync to the
                // fallback.
                return tweetsResponse.tweets[0].conversationId
            }
        } catch (e: TwitterException) {
            logger.ee(e)
            return null
        }
    }

    // conversation_idを使った会話検索
    private fun queryWithConversationId(twitter: Twitter, user: User, conversationId: Long): QueryResult {
        // Matches tweets in the conversation that are addressed to or sent by the original author;
        // the page size comes from TPConfig.conversationSearchCount.
        val queryText = "conversation_id:$conversationId to:${user.screenName} OR from:${user.screenName}"
        val query = Query(queryText)
        query.count = TPConfig.conversationSearchCount.value
        logger.dd("query[$queryText] [${query.count}]")
        return lastTwitterRequestDelegate.withProfileRateLimit(
            taskType = null,
            caption = "search",
        ) { twitter.search(query) }
    }

    private fun queryWithScreenName(user: User, twitter: Twitter): QueryResult {
        // Finds only tweets addressed to the author. Replies among other users reach the tree only
        // if the author's timeline supplies the linking tweet.
        val queryText = "to:" + user.screenName
        val query = Query(queryText)
        query.count = TPConfig.conversationSearchCount.value
        logger.dd("query[$queryText] [${query.count}]")
        return lastTwitterRequestDelegate.withProfileRateLimit(
            taskType = null,
            caption = "search",
        ) { twitter.search(query) }
    }

    /**
     * Log-only text combining the formatted creation time with headingText of the tweet at length
     * 20.
     */
    private fun Status.tweetDumpText(): String {
        return "(${TPDateTimeUtil.formatDateText(context, this.createdAt)}) [${headingText(this, 20)}]"
    }
}
