/*
 * Loads one tweet by its in-reply-to id in the background and appends it to a conversation
 * timeline. The background step calls showStatus under a request profile label and records
 * rate-limit status from either the result or the thrown TwitterException. The UI step stops
 * unless the fragment is alive, the account is unchanged and this task is still the current one.
 * It then hides the refresh spinner. On failure it shows an error toast and resets the pagers. On
 * success it replaces the trailing spacer and pager with the tweet, caches it, queues the next
 * conversation step and may start an automatic reply search.
 */
package com.fennoria.timeline_fragment_impl.conversation.usecase

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.conversation.ConversationTimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

@SuppressLint("StaticFieldLeak")
internal class OneStatusLoadTask(
    fragment: ConversationTimelineFragment,
    val mInReplyToStatusId: Long
) : MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Status, ConversationTimelineFragment>(
    fragment
) {
    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        fragment: ConversationTimelineFragment,
        vararg params: Void?
    ): Status? {
        // The rate limit is stored before rethrowing, so it is kept even when the request fails.
        try {
            fragment.firebaseAnalytics.selectContent("/twitter/" + fragment.paneType)
            val status = fragment.withLastTwitterRequestProfile("showStatus") {
                twitter.showStatus(mInReplyToStatusId)
            }

            if (TkConfig.debugMode.value) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            // A null result becomes null here, which the UI step treats as a failure.
            if (status == null) {
                MyLog.i("result is null")
                return null
            }

            fragment.lastRateLimitStatus = status.rateLimitStatus

            return status
        } catch (e: TwitterException) {
            fragment.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(
        status: Status?,
        context: Context,
        fragment: ConversationTimelineFragment
    ) {
        // Returning early leaves the list and spinner untouched for a fragment that is gone or now
        // shows another account.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // Only proceed when the fragment accepts clearing this task as its current one. Otherwise
        // a newer load owns the list.
        if (!fragment.unsetCurrentTask(this)) {
            return
        }

        // The last loaded time moves only on success.
        if (status != null) {
            fragment.setLastLoadedTime()
        }

        //小クルクルを非表示にする
        fragment.setSwipeRefreshLayoutRefreshing(false)

        // The private-tweet toast needs a CONVERSATION pane and a message containing both "403"
        // and the phrase. A 404 message, another pane or a null exception all fall through to the
        // common error toast.
        if (status == null) {
            val message = mTwitterException?.message
            MyLog.w("error message[$message]")
            // エラーメッセージ
            if ((fragment.paneType == PaneType.CONVERSATION)
                && message != null
                && message.contains("403")
                && message.contains("The request is understood")
            ) {
                // private のツイートっぽいのでメッセージを表示する
                MyLog.i("private のツイートっぽいのでメッセージを表示する")
                Toast.makeText(
                    context,
                    R.string.cannot_view_private_account_tweet,
                    Toast.LENGTH_LONG
                ).show()
            } else {
                showCommonTwitterErrorMessageToast()
            }

            // 次ページ取得ボタンは一旦きりなおす
            fragment.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        } else {
            // 追加済みのダミースペーサーおよびページャを削除する
            fragment.removeLastDummySpacerAndPager()

            // キャッシュに追加
            DBCache.sStatusCache.put(status.id, status)

            // 新しいツイートを追加
            fragment.appendStatusToList(status)

            // ダミースペーサーを追加する
            FragmentUtil.addDummySpacer(fragment.mStatusList)

            // 会話（前ページ）追加
            fragment.appendConversationStatusOrPager(status.inReplyToStatusId)

            // mConversationAutoLoadCount at zero marks the first load for this fragment.
            if (fragment.mConversationAutoLoadCount == 0) {
                // 初回起動時のみ
                // 自動で「返信を検索」を開始する
                val pagingSetting =
                    fragment.paneInfo.getParam("AUTO_SEARCH_REPLY_TWEETS")
                // Any non-null value of the pane parameter enables the search. The value itself
                // isn't inspected.
                if (pagingSetting != null) {
                    fragment.startSearchFutureReply()
                }
            }
            // Unread counts are refreshed only after a tweet was added.
            fragment.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
