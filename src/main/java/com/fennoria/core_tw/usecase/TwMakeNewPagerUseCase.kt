/*
 * Builds the twitter4j Paging for fetching a Twitter tab's newest tweets from the rows the tab
 * already shows. The page size comes from TPConfig. For most tabs, sinceId is taken from the first
 * rows, after a leading pinned tweet is set aside. Like tabs and quoted-tweets-of-user tabs get no
 * sinceId and a page size capped at 50. The caller's list is never modified.
 */
package com.fennoria.core_tw.usecase

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import twitter4j.Paging
import java.util.LinkedList

/**
 * The pager for fetching a Twitter tab's new tweets (the Twitter part of the older
 * core.usecase.MakeNewPagerUseCase; the fediverse ones stand in FediverseMakeNewPagerUseCase).
 */
class TwMakeNewPagerUseCase(private val logger: MyLogger) {

    /**
     * 新規取得用 Twitter Pager クラスの作成
     *
     */
    fun makeNewPager(
        paneInfo: PaneInfo,
        mStatusList: LinkedList<ListData>,
        myUserId: AccountId
    ): Paging {
        // 設定: 固定値
        val tweetGetCount = TPConfig(logger).tweetGetCount

        // mStatusList から先頭のピン止めを除く
        var statusList = mStatusList
        // A pinned tweet at the top is not in time order, so taking its id as sinceId could skip
        // newer tweets. It is dropped from a copy of the list, and the caller's list keeps it.
        if (statusList.isNotEmpty()) {
            val status = statusList[0] as? StatusListData
            if (status?.pinnedTweet == true) {
                val unpinnedStatusList = LinkedList(statusList)
                unpinnedStatusList.removeFirst()
                statusList = unpinnedStatusList
            }
        }

        // 新規取得用Pager設定
        val pager = Paging(1, tweetGetCount)
        // Like tabs and quoted-tweets-of-user tabs set no sinceId, so every fetch asks for their
        // latest page.
        when (paneInfo.type) {
            PaneType.TW_LIKE,
            PaneType.TW_QUOTED_TWEETS_OF_USER -> {
                // 取得数は最大50件まで
                if (tweetGetCount > 50) {
                    // The count is capped only when the setting is higher: a setting of 200 gives
                    // 50, and a setting of 30 stays 30.
                    pager.count = 50
                }
            }
            else -> {
                // 設定: sinceId
                when {
                    // With two or more rows, sinceId is taken from the second row rather than the
                    // first. The first row is then fetched again and overlaps what the tab already
                    // has, and the count gets one more so that overlap does not use up a slot.
                    // Example: setting 100, rows [id 30, id 20, …] gives sinceId 20 and count 101.
                    statusList.size >= 2 -> {
                        val statusAtZeroIndex = statusList[0]
                        // The own-retweet test needs a third row to step to, so a two-row list
                        // whose top row is the user's own retweet goes through the else branch.
                        if (statusList.size >= 3 && statusAtZeroIndex.type == ListData.Type.TW_STATUS &&
                            Twitter4JUtil.isRetweetedByMe(statusAtZeroIndex.castAs(StatusListData::class.java).status, myUserId)
                        ) {
                            // 自分のRTの場合は、3番目の要素を採用
                            logger.d("makeNewPager: 先頭が自分のRTなので3番目の要素をsinceとする")
                            // When the top row is the user's own retweet, the row after the second
                            // one is used instead, again with one extra in the count.
                            val statusAtSecondIndex = statusList[2]
                            when (statusAtSecondIndex.type) {
                                // ツイート
                                ListData.Type.TW_STATUS -> {
                                    statusAtSecondIndex.castAs(StatusListData::class.java).status?.let {
                                        pager.sinceId = it.id
                                        // RTをカウントから外さないように1つ上乗せ
                                        pager.count = tweetGetCount + 1
                                    }
                                }
                                // ページャー
                                ListData.Type.TW_PAGER -> {
                                    // A pager row means there is a gap after the top row. The top
                                    // tweet's id is then the sinceId, so nothing overlaps and the
                                    // count stays as set.
                                    if (statusAtZeroIndex.type == ListData.Type.TW_STATUS) {
                                        statusAtZeroIndex.castAs(StatusListData::class.java).status?.let {
                                            pager.sinceId = it.id
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        } else {
                            // ３番目の要素ではない場合
                            val s = statusList[1]
                            // Any row type other than a tweet or a pager leaves the Paging without
                            // a sinceId.
                            when (s.type) {
                                // ツイート
                                ListData.Type.TW_STATUS -> {
                                    s.castAs(StatusListData::class.java).status?.let {
                                        pager.sinceId = it.id
                                        // 1つ上乗せ
                                        pager.count = tweetGetCount + 1
                                    }
                                }
                                // ページャー
                                ListData.Type.TW_PAGER -> {
                                    // This branch only sets a sinceId when the top row is a tweet.
                                    // A non-tweet top row leaves sinceId unset, so the newest page
                                    // is fetched.
                                    if (statusAtZeroIndex.type == ListData.Type.TW_STATUS) {
                                        statusAtZeroIndex.castAs(StatusListData::class.java).status?.let {
                                            pager.sinceId = it.id
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    // With a single row, that row's id is the sinceId when it is a tweet, and the
                    // count stays as set. An empty list gets no sinceId.
                    statusList.size >= 1 -> {
                        statusList[0].let {
                            when (it.type) {
                                ListData.Type.TW_STATUS -> {
                                    it.castAs(StatusListData::class.java).status?.let { status ->
                                        pager.sinceId = status.id
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
                logger.d("makeNewPager: 新規取得用ページャ sinceId[${pager.sinceId}] count[${pager.count}]")
            }
        }
        return pager
    }
}
