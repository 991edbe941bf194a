/*
 * Loads a page of direct-message events for a DM pane, looks up the users on both sides of each
 * message, stores everything, and hands the refreshed thread list back to the fragment. loadAsync
 * runs doInBackgroundWithInstanceFragment through FragmentCoroutineRunner with a Twitter instance.
 * It then touches the UI only while the fragment still has a context and the activity is in the
 * foreground. The background step fetches events with the pager's count and optional cursor,
 * gathers raw JSON, resolves sender and recipient ids with lookupUsers, saves through MessageUtil
 * and reads the thread list for the EVENT_DM tab. A null Result signals any early stop.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabKey
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_message_timeline_fragment.MessageThreadLoadUseCaseCallback
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import twitter4j.DirectMessageList
import twitter4j.Twitter

class MessageThreadLoadUseCase(
    private val f: TimelineFragment,
    private val callback: MessageThreadLoadUseCaseCallback,
    private val mPaging: DMPager
) {
    private val logger = f.logger

    /**
     * Outcome passed to the callback; every non-null Result that is returned has both lateinit
     * fields set, because the only such return comes after threadList is assigned.
     */
    inner class Result {
        var insertedMessageCount: Int = 0
        var messages: DirectMessageList? = null
        lateinit var threadList: List<MessageThreadTabRecord>
        lateinit var paging: DMPager
    }

    suspend fun loadAsync() {
        val result = FragmentCoroutineRunner.runWithTwitterInstance(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
        (f.safeGetContext() ?: return).apply {
            if (result != null) {
                // Any successful load stamps the last-loaded time, even when the activity is in
                // the background.
                f.pagerFragmentViewModel.setLastLoadedTime()
            }
            val fennoRiaActivity = f.fennoRiaActivity
            // In the background the refresh indicator and the callback are both skipped.
            if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
                if (result == null) {
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(this, null)
                }
                f.setSwipeRefreshLayoutRefreshing(false)
                // The callback also runs with a null result, after the error message is shown.
                callback.onPostExecuteThreadLoadTask(result, fennoRiaActivity)
            } else {
                logger.ww("バックグラウンドなので終了する")
            }
        }
    }

    fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TimelineFragment
    ): Result? {
        val result = Result()
        result.paging = mPaging
        // Checked before any network call, so a detached fragment costs no request.
        if (f.activity == null) { logger.ee("context is null"); return null }

        val messages: DirectMessageList?
        when(f.paneType) {
            // Only these two pane types fetch events; any other pane type ends with a null result
            // at the check below.
            PaneType.TW_DM_EVENT_THREAD_LIST, PaneType.TW_DM_EVENT_THREAD -> {
                logger.dd("start get dm(events)")
                messages = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/" + f.paneType,
                    "getDirectMessages"
                ) {
                    // A null cursor requests the first page; otherwise paging continues from the
                    // stored cursor.
                    if (mPaging.cursor == null) {
                        twitter.getDirectMessages(mPaging.count)
                    } else {
                        twitter.getDirectMessages(mPaging.count, mPaging.cursor)
                    }
                }
            }
            else -> {
                messages = null
            }
        }

        // 取得結果、不整合状態チェック
        if (messages == null) { logger.ww("result is null"); return null }

        // キャンセルされているかもしれない
        if (!f.pagerFragmentViewModel.isCurrentJobRunning) { logger.i("task canceled"); return null }

        result.messages = messages

        // The JSON list follows the order of messages, and saveToDatabase pairs the two by index.
        val dmJsonList = MessageUtil.gatherDMEventJsonList(messages)

        // get user data
        val userIdSet = mutableSetOf<Long>()
        // The set removes duplicates: three messages between accounts 1 and 2 give the ids {1, 2}
        // and a single lookupUsers call.
        for (message in messages) {
            userIdSet.add(message.senderId)
            userIdSet.add(message.recipientId)
        }
        // An empty page skips the user lookup entirely.
        val responseList = if (userIdSet.isNotEmpty()) {
            logger.dd("start get users, target user ids[$userIdSet]")
            val response = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                null,
                "lookupUsers"
            ) {
                twitter.lookupUsers(*userIdSet.toLongArray())
            }
            response?.forEach {
                logger.dd("user:@${it.screenName} (${it.id})")
            }
            response
        } else {
            null
        }
        // A null response yields an empty JSON list.
        val userJsonList = MessageUtil.gatherUserJsonList(responseList)

        // データベースへ保存
        val messageDataStore = f.messageDataStore
        val tabAccountId = f.tabAccountIdWIN
        val tabId = f.tabDataStore.getTabIdOrCreate(tabAccountId, TabKey.EVENT_DM)
        // An empty page saves nothing and leaves insertedMessageCount at 0, but the thread list is
        // still read.
        if (messages.isNotEmpty()) {
            result.insertedMessageCount = MessageUtil.saveToDatabase(f, f.paneInfo.tabKey, tabId, messages, dmJsonList, responseList, userJsonList)
        }
        // The list comes from the store for the whole tab, so it also includes threads saved by
        // earlier loads.
        result.threadList = messageDataStore.getMessageThreadList(tabId)
        return result
    }
}
