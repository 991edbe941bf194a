/*
 * Loads one page of direct message events with the users who sent and received them, and stores
 * both locally. loadAsync gets a Twitter instance from FragmentCoroutineRunner and calls
 * doInBackgroundWithInstanceFragment. That method fetches the messages, gathers the distinct user
 * ids, looks them up, and saves everything under the tab. Every failed or cancelled step returns
 * null.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_message_timeline_fragment.TwMessageTimelineFragment

import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

class MessageLoadUseCase(
    private val f: TwMessageTimelineFragment,
    private val mPaging: DMPager
) {

    private val logger = f.logger

    /**
     * userList is null when no lookup ran or when the lookup gave null.
     */
    class DMEventsWithUsers(
        val dmList: DirectMessageList,
        val userList: ResponseList<User>?
    )

    /**
     * Suspends while the runner supplies a Twitter instance and returns the loader's result.
     */
    suspend fun loadAsync(): DMEventsWithUsers? {
        return FragmentCoroutineRunner.runWithTwitterInstance(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(
                twitter,
                f
            )
        }
    }

    fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TwMessageTimelineFragment): DMEventsWithUsers? {

        // 1. DirectMessage取得
        val list: DirectMessageList? = if (f.paneType == PaneType.TW_DM_EVENT) {
            logger.dd("start get dm(events)")
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/DM_EVENT",
                "getDirectMessages"
            ) {
                // A null cursor asks for the first page. Otherwise the load continues from the
                // cursor of an earlier page.
                if (mPaging.cursor == null) {
                    twitter.getDirectMessages(mPaging.count)

                } else {
                    twitter.getDirectMessages(mPaging.count, mPaging.cursor)
                }
            }

        } else {
            // Only the TW_DM_EVENT pane fetches. Any other pane type gets null and ends the load
            // below.
            null
        }

        if (list == null) {
            logger.ww("result is null")
            return null
        }
        // Checked after the network call, so a job stopped in the meantime does no user lookup and
        // no database write.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.i("task canceled")
            return null
        }

        // ステータスデータベースに保存するためにJSONテキストを入れておく
        val dmJsonList = MessageUtil.gatherDMEventJsonList(list)

        // 送受信者のユーザIDを取得
        val userIds = LinkedHashSet<Long>()
        // The set drops duplicates and keeps first-seen order. Example: messages between users 10
        // and 20, in either direction, give just [10, 20], so each user is looked up once.
        for (dm in list) {
            userIds.add(dm.senderId)
            userIds.add(dm.recipientId)
        }

        var users: ResponseList<User>? = null
        // The set is empty only when the message list is empty.
        if (userIds.isNotEmpty()) {

            // 2. ユーザ情報の取得
            logger.dd("start get users, target user ids[$userIds]")
            users = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                null,
                "lookupUsers"
            ) {
                twitter.lookupUsers(*userIds.toLongArray())
            }
            if (users != null) {
                for (user in users) {
                    logger.dd("user:@" + user.screenName + " (" + user.id + ")")
                }
            }
        }

        val userJsonList = MessageUtil.gatherUserJsonList(users)

        // データベースに追加する
        if (list.isNotEmpty()) {
            // A null tab id is logged and the save is skipped, but the loaded data is still
            // returned.
            val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
            if (tabId == null) {
                logger.ee("メッセージなので tabId=null はおかしい")
            } else {
                MessageUtil.saveToDatabase(
                    f, f.paneInfo.tabKey, tabId,
                    list, dmJsonList, users, userJsonList
                )
            }
        }

        return DMEventsWithUsers(
            list,
            users
        )
    }
}
