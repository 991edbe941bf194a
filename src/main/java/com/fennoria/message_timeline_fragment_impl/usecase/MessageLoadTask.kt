/*
 * Loads one page of DM events in the background, looks up the users who sent or received them,
 * saves both to the tab's database and returns them together. Back on the UI thread, after the
 * alive and current-task checks, it stamps the load time. Only in the foreground does it merge the
 * page into the list through NewDataReflectorForMessage, fill the fragment's user map and record
 * the first page's top DM id. The rate-limit status is stored on the fragment after both
 * successful and failed requests.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.message_timeline_fragment_impl.MessageTimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class MessageLoadTask(
    fragment: MessageTimelineFragment,
    private val mPaging: DMPager
) : MyTwitterAsyncTaskWithInstanceFragment<Void, Void, MessageLoadTask.DMEventsWithUsers, MessageTimelineFragment>(
    fragment
) {
    /**
     * userList stays null when no user ids were collected or the lookup returned null.
     */
    class DMEventsWithUsers(val dmList: DirectMessageList, val userList: ResponseList<User>?)

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: MessageTimelineFragment,
        vararg params: Void
    ): DMEventsWithUsers? {
        try {
            f.firebaseAnalytics.selectItem("/twitter/${f.paneType}", f.requireContext())

            var result: DirectMessageList? = null
            // Only the DM_EVENT pane fetches anything. With any other pane type, result stays null
            // and the method returns null, so the error toast is shown later.
            if (f.paneType == PaneType.DM_EVENT) {
                MyLog.dd("start get dm(events)")
                result = f.lastTwitterRequestDelegate.withProfile("getDirectMessages") {
                    // A null cursor requests the first page. A non-null cursor continues from
                    // where the previous page ended.
                    if (mPaging.cursor == null) {
                        twitter.getDirectMessages(mPaging.count)
                    } else {
                        twitter.getDirectMessages(mPaging.count, mPaging.cursor)
                    }
                }
            }
            if (result == null) {
                MyLog.ww("result is null")
                return null
            }
            // This check follows the network call, so a job cancelled in the meantime saves
            // nothing to the database.
            if (!f.isCurrentJobRunning) {
                MyLog.i("task canceled")
                return null
            }

            // JSON再取得
            val dmJsonList = MessageUtil.gatherDMEventJsonList(result)

            // target users
            var users: ResponseList<User>? = null
            // Using a set removes duplicates. For example, three messages between users 1 and 2
            // yield {1, 2}, so a single lookup covers both users.
            val targetUserIds = mutableSetOf<Long>()
            result.forEach {
                targetUserIds.add(it.senderId)
                targetUserIds.add(it.recipientId)
            }
            if (targetUserIds.isNotEmpty()) {
                MyLog.dd("start get users, target user ids[$targetUserIds]")
                users = f.lastTwitterRequestDelegate.withProfile("lookupUsers") {
                    twitter.lookupUsers(*targetUserIds.toLongArray())
                }
                if (users != null) {
                    for (user in users) {
                        MyLog.dd("user:@" + user.screenName + " (" + user.id + ")")
                    }
                }
            }
            val userJsonList = MessageUtil.gatherUserJsonList(users)

            // An empty page skips the database save but is still returned, so the list can still
            // be updated with it.
            if (result.size > 0) {
                // データベースに保存
                val db = f.tabIdOrCreate
                MessageUtil.saveToDatabase(
                    f, f.paneInfo.tabKey, db,
                    result, dmJsonList, users, userJsonList
                )
            }
            f.lastRateLimitStatus = result.rateLimitStatus

            return DMEventsWithUsers(result, users)
        } catch (e: TwitterException) {
            f.lastRateLimitStatus = e.rateLimitStatus
            // The error is rethrown after the rate limit is recorded, so the failure still leaves
            // this method.
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(result: DMEventsWithUsers?, context: Context, f: MessageTimelineFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        if (!f.unsetCurrentTask(this)) {
            return
        }

        // The load time is updated even when the activity is in the background.
        if (result != null) {
            // 最終読み込み時刻を更新する
            f.setLastLoadedTime()
        }

        val activity = f.fennoRiaActivity
        // In the background, the method returns before the error toast, the list update, the user
        // map and the unread-count refresh.
        if (activity == null || !activity.mIsForeground) {
            MyLog.w("バックグラウンドなので終了する")
            return
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast()
        }
        f.setSwipeRefreshLayoutRefreshing(false)

        // 一覧を更新する
        val reflector = NewDataReflectorForMessage(f)
        // When the load failed, the reflector still runs, with a null list and a null next cursor.
        reflector.reflectNewDataToList(result?.dmList, mPaging, result?.dmList?.nextCursor)

        // userマップ追加
        result?.userList?.forEach {
            f.putUserMap(it.id, it)
        }

        // トップ画面の未読数更新要求
        f.mainActivityViewModel.unreadCountUpdated.call()

        // 先頭data_id更新（DM専用, リスト一番最初（null-cursor）のみ）
        if (f.paneType == PaneType.DM_EVENT && mPaging.cursor == null && result != null) {
            // Index 0 of the first page, loaded with a null cursor, is taken as the top DM id. An
            // empty page leaves the stored id unchanged.
            if (result.dmList.size >= 1) {
                activity.setDMTopDataId(result.dmList[0].id)
            }
        }
    }

}
