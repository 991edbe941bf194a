/*
 * Loads one page of direct-message events for a timeline fragment in the background. It looks up
 * every sender and recipient, stores the events and users in the database, and returns the
 * refreshed list of message threads. The background step returns null and saves nothing when the
 * pane is not a DM pane, the activity is gone, or the fragment's job stopped during the fetch. On
 * a Twitter error it records the rate-limit status before rethrowing. The post-execute step clears
 * the fragment's current task, stops the refresh spinner and passes the result to the weakly held
 * callback.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabKeyValues
import com.fennoria.message_timeline_fragment_impl.MessageThreadLoadTaskCallback
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import java.lang.ref.WeakReference
import jp.quasatro.util.MyLog
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

internal class MessageThreadLoadTask(
    fragment: TimelineFragment,
    callable: MessageThreadLoadTaskCallback,
    private val mPaging: DMPager
) : MyTwitterAsyncTaskWithInstanceFragment<Void, Void, MessageThreadLoadTask.Result?, TimelineFragment>(
    fragment
) {

    /**
     * Carries the pager used, the fetched page, how many messages were inserted, and the thread
     * list read back after saving; the lateinit fields are set only on the path that returns a
     * result.
     */
    internal inner class Result {
        var messages: DirectMessageList? = null
        lateinit var paging: DMPager
        lateinit var threadList: List<MessageThreadTabRecord>
        var insertedMessageCount: Int = 0
    }

    /**
     * Held weakly so the task does not keep the callback alive; if it has been collected,
     * post-execute skips the call.
     */
    private val mCallableRef: WeakReference<MessageThreadLoadTaskCallback?> =
        WeakReference(callable)

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TimelineFragment,
        vararg params: Void
    ): Result? {
        return try {
            f.firebaseAnalytics.selectItem("/twitter/" + f.paneType, f.requireContext())

            val result = Result()
            result.paging = mPaging

            val context = f.activity
            if (context == null) {
                MyLog.ee("context is null")
                return null
            }

            val messages: DirectMessageList? = when (f.paneType) {
                PaneType.DM_EVENT_THREAD_LIST,
                PaneType.DM_EVENT_THREAD -> {
                    MyLog.dd("start get dm(events)")
                    f.lastTwitterRequestDelegate.withProfile("getDirectMessages") {
                        // A null cursor fetches the newest page, while a cursor continues after
                        // the previous page.
                        if (mPaging.cursor == null) {
                            twitter.getDirectMessages(mPaging.count)
                        } else {
                            // カーソル以降
                            twitter.getDirectMessages(mPaging.count, mPaging.cursor)
                        }
                    } as DirectMessageList?
                }
                else -> {
                    // Other pane types fetch nothing, so the null check below ends the task.
                    null
                }
            }

            if (messages == null) {
                MyLog.ww("result is null")
                return null
            }
            // Checked after the network call so that a job stopped during the fetch writes nothing
            // to the database.
            if (!f.isCurrentJobRunning) {
                MyLog.i("task canceled")
                return null
            }
            result.messages = messages

            // fetch senders' & recipients' users
            val messageList = MessageUtil.gatherDMEventJsonList(messages)
            // The set removes duplicates, so three messages between the same two accounts produce
            // a lookup of just two IDs.
            val userIdSet = mutableSetOf<Long>()
            for (dmEvent in messages) {
                userIdSet.add(dmEvent.senderId)       // 送信者
                userIdSet.add(dmEvent.recipientId)    // 受信者
            }
            var users: ResponseList<User>? = null
            if (userIdSet.isNotEmpty()) {
                MyLog.dd("start get users, target user ids[$userIdSet]")
                users = f.lastTwitterRequestDelegate.withProfile("lookupUsers") {
                    twitter.lookupUsers(*userIdSet.toLongArray())
                } as ResponseList<User>?
                users?.forEach {
                    MyLog.dd("user:@" + it.screenName + " (" + it.id + ")")
                }
            }
            val userList = MessageUtil.gatherUserJsonList(users)

            // save
            val tabType = f.tabRepository.getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.rawValue)
            // An empty page skips saving and leaves insertedMessageCount at 0, but the thread list
            // is still read back.
            if (messages.isNotEmpty()) {
                result.insertedMessageCount = MessageUtil.saveToDatabase(
                    f, f.paneInfo.tabKey, tabType, messages, messageList, users, userList
                )
            }

            // 最終アクセス情報
            f.lastRateLimitStatus = messages.rateLimitStatus

            // 更新後のリスト
            result.threadList = f.messageRepository.getMessageThreadList(tabType)

            result
        } catch (e: TwitterException) {
            // Keeps the rate-limit status of the failed request before the exception propagates.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(
        result: Result?,
        context: Context,
        f: TimelineFragment
    ) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        // If the fragment reports that this task could not be unset as its current task, no UI
        // updates run.
        if (!f.unsetCurrentTask(this)) {
            return
        }

        if (result != null) {
            f.setLastLoadedTime()
        }

        // メインアクティビティが動作中か確認する
        val activity = f.fennoRiaActivity
        // When the app is in the background, the error toast, spinner reset and callback are all
        // skipped.
        if (activity == null || !activity.mIsForeground) {
            MyLog.w("バックグランドなので終了する")
            return
        }

        // Null covers every early exit above, such as a missing activity, a non-DM pane or a
        // stopped job, so each one shows the same generic error toast.
        if (result == null) {
            showCommonTwitterErrorMessageToast()
        }
        f.swipeRefreshLayoutRefreshing = false

        val callable = mCallableRef.get()
        callable?.onPostExecuteThreadLoadTask(result, activity)
    }
}
