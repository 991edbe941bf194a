/*
 * Loads one page of direct-message events for a thread-list or thread pane, looks up the users
 * involved and saves the events under the account's EVENT_DM tab. It then reads back the thread
 * list for that tab from the message repository, so the threads reflect both stored and new
 * messages. The background step packs the paging, the fetched messages, the thread list and the
 * saved count into a Result. The post step passes that Result, or null on failure, to a callback
 * held only weakly. Rate-limit status and the last load time are shared with the fragment as in
 * the event-pane task.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabKeyValues
import com.fennoria.timeline_fragment_impl.message.MessageEventThreadLoadTaskCallback
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User
import java.lang.ref.WeakReference

/**
 * The callback is held through a WeakReference, so the task does not keep it alive.
 */
class MessageEventThreadLoadTask(fragment: TimelineFragment, callable: MessageEventThreadLoadTaskCallback, private val mPaging: DMPager) :
    MyTwitterAsyncTaskWithInstanceFragment<Void, Void, MessageEventThreadLoadTask.Result?, TimelineFragment>(fragment) {

    /**
     * If the callback has been collected, the post step delivers nothing.
     */
    private val mCallableRef: WeakReference<MessageEventThreadLoadTaskCallback>

    /**
     * Every non-null Result returned has paging and threadList set; threadList is assigned just
     * before the only successful return.
     */
    inner class Result {
        lateinit var paging: DMPager
        var messages: DirectMessageList? = null
        lateinit var threadList: List<MessageThreadTabRecord>
        // Stays 0 for an empty page, because saving is skipped then.
        var insertedMessageCount: Int = 0 // DB に保存された DM の件数
    }

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TimelineFragment, vararg params: Void?): Result? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/" + f.paneType)
            val result = Result()
            result.paging = mPaging

            // Returns before any API call when the fragment has no activity.
            val activity = f.activity
            if (activity == null) {
                MyLog.ee("context is null")
                return null
            }

            // API 呼び出し
            var resultDm: DirectMessageList? = null
            // Both thread pane types fetch the same endpoint; any other type leaves resultDm null,
            // and the task fails.
            when (f.paneType) {
                PaneType.DM_EVENT_THREAD_LIST,
                PaneType.DM_EVENT_THREAD -> {
                    MyLog.dd("start get dm(events)")
                    resultDm = f.withLastTwitterRequestProfile("getDirectMessages") { if (mPaging.cursor == null) twitter.getDirectMessages(mPaging.count) else twitter.getDirectMessages(mPaging.count, mPaging.cursor) }
                }
                else -> {}
            }

            if (resultDm == null) {
                MyLog.ww("result is null")
                return null
            }
            // Stored before the cancel check, but a cancelled task discards the Result anyway.
            result.messages = resultDm

            // Checked after the network call so that a cancelled job neither saves data nor reads
            // threads.
            if (!f.isCurrentJobRunning()) {
                MyLog.i("task canceled")
                return null
            }

            // event(raw json)
            val jsonList = MessageEventUtil.gatherDMEventJsonList(resultDm)

            // users
            val userIds = LinkedHashSet<Long>() // 重複なしとするため、かつ、元の順序を維持するために linked {[(users_id)]}
            // Sender and recipient ids are merged; repeated pairs collapse to one entry each, in
            // first-seen order.
            resultDm.forEach {
                userIds.add(it.senderId)
                userIds.add(it.recipientId)
            }
            var userList: ResponseList<User>? = null
            if (userIds.isNotEmpty()) {
                // TODO basePartitionSize ごとに分割して呼び出し
                MyLog.dd("start get users, target user ids[$userIds]")
                // One lookup call covers all collected ids.
                userList = f.withLastTwitterRequestProfile("lookupUsers") { twitter.lookupUsers(*userIds.toLongArray()) }
                userList?.forEach {
                    MyLog.dd("user:@${it.screenName} (${it.id})")
                }
            }

            // user(raw json)
            val userJsonList = MessageEventUtil.gatherUserJsonList(userList)

            // Database 保存...ここでマージメッセージを DB に保存し、マージされたスレッドの一覧は DB から取得する形にする
            val tabId = f.tabRepository.getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.rawValue)
            // Unlike the event-pane task, the tab id is resolved even for an empty page, because
            // the thread list is read from that tab afterwards.
            if (resultDm.isNotEmpty()) {
                result.insertedMessageCount = MessageEventUtil.saveToDatabase(f, f.paneInfo.tabKey, tabId, resultDm, jsonList, userList, userJsonList)
            }

            // Set before the thread query so that the rate limit is recorded even if that query
            // fails.
            f.lastRateLimitStatus = resultDm.rateLimitStatus

            // 最新のスレッドリスト取得
            result.threadList = f.messageRepository.getMessageEventThreadList(tabId)

            return result

        } catch (e: TwitterException) {
            // Records the rate limit from the failed response, then rethrows.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(result: Result?, context: Context, f: TimelineFragment) {
        // Ignores results for a dead fragment or a changed account.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        // A task that is no longer current does not touch the UI.
        if (!f.unsetCurrentTask(this)) {
            return
        }
        if (result != null) {
            // Only a successful load updates the last load time.
            f.mLastLoadedTime = System.currentTimeMillis() // 成功時のみ更新
            MyLog.dd(" LastLoadedTime updated[" + f.mLastLoadedTime + "]")
        }
        val fennoRiaActivity = f.fennoRiaActivity
        // Outside the foreground, neither the toast nor the callback runs.
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            if (result == null) {
                // エラー通知
                showCommonTwitterErrorMessageToast()
            }

            f.swipeRefreshLayoutRefreshing = false

            // The callback receives null on failure, after the error toast and after the refresh
            // indicator is cleared.
            mCallableRef.get()?.onPostExecuteThreadLoadTask(result, fennoRiaActivity)
        } else {
            MyLog.w("バックグラウンドなので終了する")
        }
    }

    init {
        // Runs after the primary constructor, so mCallableRef is set before the task can run.
        mCallableRef = WeakReference(callable)
    }
}
