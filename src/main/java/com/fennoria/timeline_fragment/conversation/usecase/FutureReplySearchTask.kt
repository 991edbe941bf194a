/*
 * Finds replies posted after a given tweet and puts them at the top of the conversation list. The
 * background step reads the tweet from the status cache, then sends a "to:" search for its author
 * and fetches the author's timeline since that tweet. It indexes both results by the id each reply
 * answers, then walks that index from the tweet's id to collect the reply chain. On the UI thread
 * the task continues only if it is still the fragment's current one. It then inserts the new
 * statuses, skipping known ids, and restores the scroll position.
 */
package com.fennoria.timeline_fragment.conversation.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.DBCache
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.conversation.ConversationTimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

/**
 * mStatusId serves three roles: the cache key for the detail tweet, the since_id of the timeline
 * request, and the root of the reply walk.
 */
class FutureReplySearchTask(fragment: ConversationTimelineFragment, @JvmField val mStatusId: Long) :
    MyTwitterAsyncTaskWithInstanceFragment<String, Void, java.util.ArrayList<Status>?, ConversationTimelineFragment>(fragment) {

    /**
     * Returns null without any request when the cached tweet or its user is missing. A
     * TwitterException is rethrown after its rate-limit state is recorded.
     */
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ConversationTimelineFragment, vararg params: String): java.util.ArrayList<Status>? {

        // detail ステータスの取得
        val detailStatus = DBCache.sStatusCache.get(mStatusId)
        if (detailStatus == null) {
            MyLog.w("FutureReplySearchTask: cannot get original status[" + mStatusId + "]")
            return null
        }
        val detailUser = detailStatus.user
        if (detailUser == null) {
            MyLog.w("FutureReplySearchTask: user 取得失敗[" + mStatusId + "]")
            return null
        }
        try {
            // to 検索
            val query = Query("to:" + detailUser.screenName)
            // The search returns at most 50 tweets addressed to the author, whatever tweet they
            // answer.
            query.count = 50
            val time0 = System.currentTimeMillis()
            val queryResult = twitter.search(query)
            f.setLastTwitterRequestProfile("search", time0)

            // since_id 指定でユーザータイムラインを取得
            val paging = Paging(1, 30)
            // since_id keeps only the author's own tweets newer than the detail tweet, at most 30,
            // so the author's self-replies can extend the chain.
            paging.sinceId = mStatusId
            val time1 = System.currentTimeMillis()
            val userStatusList = twitter.getUserTimeline(detailUser.id, paging)
            f.setLastTwitterRequestProfile("getUserTimeline", time1)

            MyLog.d("FutureReplySearchTask: 検索結果[" + queryResult.count + "], ユーザーTL[" + userStatusList.size + "]")

            val time3 = System.currentTimeMillis()
            // 後処理：in_reply_to_status_id をキーにマップ生成
            val inReplyToStatusMap = HashMap<Long, ArrayList<Status>>()
            for (status in queryResult.tweets) {
                val inReplyToStatusId = status.inReplyToStatusId
                if (inReplyToStatusId > 0) {
                    var list: ArrayList<Status>? = inReplyToStatusMap[inReplyToStatusId]
                    if (list == null) {
                        list = ArrayList<Status>()
                        inReplyToStatusMap.put(inReplyToStatusId, list)
                    }
                    list.add(status)
                }
            }
            for (status in userStatusList) {
                val inReplyToStatusId = status.inReplyToStatusId
                if (inReplyToStatusId > 0) {
                    var list: ArrayList<Status>? = inReplyToStatusMap[inReplyToStatusId]
                    if (list == null) {
                        list = ArrayList<Status>()
                        inReplyToStatusMap.put(inReplyToStatusId, list)
                    }
                    list.add(status)
                }
            }
            MyLog.dWithElapsedTime("FutureReplySearchTask: inReplyToStatusId map[" + inReplyToStatusMap.size + "] elapsed[{elapsed}ms]", time3)

            // 未来返信ツイートの探索
            val statusList = java.util.ArrayList<Status>()
            // The walk starts at the detail tweet. Level 0 and each deeper level are used only in
            // log output.
            addTweetsRecursive(statusList, inReplyToStatusMap, mStatusId, 0)
            MyLog.dWithElapsedTime("FutureReplySearchTask: 未来返信の探索結果[" + statusList.size + "] elapsed[{elapsed}ms]", time3)

            // API Rate Limiting 状態の更新
            f.setLastRateLimitStatus(queryResult.rateLimitStatus)

            return statusList
        } catch (e: TwitterException) {
            // API Rate Limiting 状態の更新
            f.setLastRateLimitStatus(e.rateLimitStatus)

            throw e
        }

    }

    /**
     * Each reply is inserted at index 0, and its own replies are then inserted ahead of it. For
     * map S→[A,B] and B→[C], B goes in first, giving [B]. C then gives [C,B], and A gives [A,C,B].
     */
    private fun addTweetsRecursive(statusList: java.util.ArrayList<Status>, inReplyToStatusMap: HashMap<Long, ArrayList<Status>>, statusId: Long, level: Int) {
        MyLog.d("FutureReplySearchTask.addTweetsRecursive[$level] [$statusId]")
        // A tweet with no indexed replies ends this branch.
        val list = inReplyToStatusMap[statusId] ?: return
        for (i in list.size - 1 downTo 0) {
            val status = list[i]
            statusList.add(0, status)    // このツイートは statusList の先頭に追加する

            // 再帰
            if (inReplyToStatusMap.containsKey(status.id)) {
                addTweetsRecursive(statusList, inReplyToStatusMap, status.id, level + 1)
            }
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()

        val f = mFragmentRef.get() as ConversationTimelineFragment? ?: return

        // 進捗アニメ表示
        f.fennoRiaActivity?.setMyProgressBarVisibility(true)
    }

    /**
     * The liveness check comes first. The progress bar is then hidden even when another task has
     * replaced this one.
     */
    override fun onPostExecuteWithContextFragment(result: java.util.ArrayList<Status>?, context: Context, f: ConversationTimelineFragment) {

        // タスクの unset / 後処理
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        // 進捗アニメ非表示
        f.fennoRiaActivity?.setMyProgressBarVisibility(false)

        // Only the task stored in mFutureReplySearchTask may apply results. A stale task exits
        // here and leaves the field alone.
        if (f.mFutureReplySearchTask !== this) {
            return
        }
        f.mFutureReplySearchTask = null

        // A null result returns before onFennoRiaPageLoaded, so that notification is sent only
        // when the search ran.
        if (result == null) {
            return
        }

        if (result.size > 0) {
            MyLog.d("FutureReplySearchTask.onPostExecute: リスト反映")
            reflectNewDataToListTop(f, result)

            Toast.makeText(f.activity, f.getString(R.string.found_new_reply_tweets, "" + result.size), Toast.LENGTH_SHORT).show()
        }

        // ページ読み込み完了を通知
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }

    /**
     * The spacer is removed before inserting and added back after, so it stays the last item.
     */
    private fun reflectNewDataToListTop(f: ConversationTimelineFragment, result: java.util.ArrayList<Status>?) {

        val adapter = f.mAdapter ?: run {
            MyLog.w("reflectNewDataToListTop: mAdapter is null")
            return
        }

        if (result == null) {
            MyLog.w("reflectNewDataToListTop: result is null")
            return
        }

        // 位置を記憶
        val scrollInfo = RecyclerViewUtil.getScrollInfo(f.mRecyclerView)

        // 一番下に固定表示されているダミースペーサーを除去
        f.removeLastDummySpacer()

        val elapsedTimeStart = System.currentTimeMillis()

        // insertPos starts at 0 and grows by one per insertion, so the result keeps its order at
        // the top. For [A,C,B] the list begins A,C,B.
        var insertPos = 0
        MyLog.dWithElapsedTime("reflectNewDataToListTop[{elapsed}ms]: insert pos[" + insertPos + ']', elapsedTimeStart)

        var countNoNew = 0      // 重複等で新規追加しなかった数

        if (result.size >= 1) {

            // 既存IDセットの更新
            for (status in result) {
                // An id added earlier in this same loop is also in mLoadedIdSet. A tweet that
                // appears twice in the result is therefore inserted once.
                if (f.mLoadedIdSet.contains(status.id)) {
                    MyLog.d("reflectNewDataToListTop: 重複[" + status.text + "][" + status.id + "]")
                    countNoNew++
                    continue
                }

                f.mStatusList.add(insertPos, StatusListData(status.id, status))

                f.mLoadedIdSet.add(status.id)

                insertPos++
            }

        }

        MyLog.dWithElapsedTime("reflectNewDataToListTop[{elapsed}ms]: loaded, new[" + result.size + "] size[" + f.mStatusList.size + "] skipped[" + countNoNew + "]", elapsedTimeStart)

        // ダミースペーサーを再挿入
        f.addDummySpacer()

        // Updates the whole list at once, because inserts and the spacer changes touch several
        // positions.
        adapter.notifyDataSetChanged()

        // 位置を復元
        RecyclerViewUtil.restoreScrollPos(f.activity, f.mRecyclerView, scrollInfo)
        MyLog.dWithElapsedTime("reflectNewDataToListTop[{elapsed}ms]: restored scroll pos", elapsedTimeStart)
    }

}
