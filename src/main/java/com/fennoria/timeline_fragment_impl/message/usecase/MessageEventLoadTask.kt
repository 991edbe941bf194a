/*
 * Loads one page of direct-message events for a DM_EVENT pane, looks up every sender and
 * recipient, and saves the events and users to the database in the background step. The
 * post-execute step then applies the page to the fragment's list, fills its user map and, for the
 * newest page, records the top event id on the activity. The fragment's lastRateLimitStatus and
 * mLastLoadedTime carry state between the steps. A null background result means failure or
 * cancellation, and the post step reports it with an error toast.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment_impl.message.MessageEventTimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

/**
 * mPaging supplies the page size and an optional cursor; a null cursor means the newest page.
 */
class MessageEventLoadTask(fragment: MessageEventTimelineFragment, private val mPaging: DMPager) :
    MyTwitterAsyncTaskWithInstanceFragment<Void, Void, MessageEventLoadTask.DMEventsWithUsers, MessageEventTimelineFragment>(fragment) {

    /**
     * userList is null when there were no ids to look up or the lookup returned null.
     */
    class DMEventsWithUsers(val dmList: DirectMessageList, val userList: ResponseList<User>?)

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: MessageEventTimelineFragment, vararg params: Void?): DMEventsWithUsers? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/" + f.paneType)

            var result: DirectMessageList? = null

            // API 呼び出し
            when (f.paneType) {
                PaneType.DM_EVENT -> {
                    MyLog.dd("start get dm(events)")
                    // A null cursor calls the count-only overload; otherwise the cursor continues
                    // from an earlier page's nextCursor.
                    result = f.withLastTwitterRequestProfile("getDirectMessages") { if (mPaging.cursor == null) twitter.getDirectMessages(mPaging.count) else twitter.getDirectMessages(mPaging.count, mPaging.cursor) }
                }
                else -> {}
            }

            // Any pane type other than DM_EVENT leaves result null, so the task fails here without
            // calling the API.
            if (result == null) {
                MyLog.ww("result is null")
                return null
            }

            // Checked after the network call so that a cancelled job writes nothing to the
            // database.
            if (!f.isCurrentJobRunning()) {
                MyLog.i("task canceled")
                return null
            }

            // event(raw json)
            val jsonList: ArrayList<String> = MessageEventUtil.gatherDMEventJsonList(result)

            // users
            val userIds = LinkedHashSet<Long>() // list that is uniqued and presereved order
            // Each event adds both ids; three events between users 10 and 20 yield {10, 20}, in
            // first-seen order.
            result.forEach {
                userIds.add(it.senderId)
                userIds.add(it.recipientId)
            }
            var userList: ResponseList<User>? = null
            if (userIds.isNotEmpty()) {
                // TODO: userIds の要素数が多い場合は basePartitionSize ごとに分割して呼び出し
                MyLog.dd("start get users, target user ids[$userIds]")
                // All collected ids go into one lookup call.
                userList = f.withLastTwitterRequestProfile("lookupUsers") { twitter.lookupUsers(*userIds.toLongArray()) }
                userList?.forEach {
                    MyLog.dd("user:@${it.screenName} (${it.id})")
                }
            }

            // user(raw json)
            val userJsonList: ArrayList<String> = MessageEventUtil.gatherUserJsonList(userList)

            // Database 保存
            if (result.isNotEmpty()) {
                // The tab id is only resolved when there are events to save.
                val tabId = f.getTabIdOrCreate()
                MessageEventUtil.saveToDatabase(f, f.paneInfo.tabKey, tabId, result, jsonList, userList, userJsonList)
            }

            f.lastRateLimitStatus = result.rateLimitStatus
            return DMEventsWithUsers(result, userList)

        } catch (e: TwitterException) {
            // Records the rate limit from the failed response before rethrowing, so the caller
            // still sees the error.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(users: DMEventsWithUsers?, context: Context, f: MessageEventTimelineFragment) {
        // Drops a result from a task whose fragment is gone or whose account changed.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        // A false return means this task is no longer the current one, so its result is ignored.
        if (!f.unsetCurrentTask(this)) {
            return
        }
        if (users != null) {
            f.mLastLoadedTime = System.currentTimeMillis() // 成功時のみ更新
            MyLog.d(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (MessageLoadTask)")
        }
        val fennoRiaActivity = f.fennoRiaActivity
        // UI updates happen only while the activity is in the foreground; saved data stays in the
        // database either way.
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            if (users == null) {
                // エラー通知
                showCommonTwitterErrorMessageToast()
            }

            f.swipeRefreshLayoutRefreshing = false

            // データ反映
            NewDataReflectorForMessage(f).reflectNewDataToList(users?.dmList, mPaging, users?.dmList?.nextCursor)
            // User entries are added after the list is reflected, keyed by user id.
            users?.userList?.forEach {
                f.putUserMap(it.id, it) // ユーザIDとユーザ情報のマップを作成
            }

            fennoRiaActivity.onFennoRiaPageLoaded()

            if (f.paneType == PaneType.DM_EVENT) {
                // DMイベントの最終データIDを記録
                if (mPaging.cursor == null) { // 最新取得時のみ
                    // Only a newest-page load with at least one event moves the top id; index 0 is
                    // the first event of the page.
                    if (users != null && users.dmList.size >= 1) {
                        fennoRiaActivity.setDMTopDataId(users.dmList[0].id)
                    }
                }
            }
        } else {
            MyLog.w("バックグラウンドなので終了する")
        }
    }

}
