/*
 * Loads one tweet by id and adds it to the conversation list, which extends the thread one step
 * toward its start. The background step calls showStatus and records request timing and rate
 * limits. The UI step first checks that the fragment is alive and that this task is still current.
 * It then either shows an error toast or caches, appends and chains the next load for the tweet's
 * own parent. On the first step it may start FutureReplySearchTask.
 */
package com.fennoria.timeline_fragment.conversation.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.conversation.ConversationTimelineFragment

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class OneStatusLoadTask(fragment: ConversationTimelineFragment, @JvmField val mInReplyToStatusId: Long) :
    MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Status?, ConversationTimelineFragment>(fragment) {

    /**
     * The analytics event is sent before the request. The rate limit is updated on success and on
     * failure, and the exception is rethrown.
     */
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ConversationTimelineFragment, vararg params: Void): Status? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/" + f.paneType)

            val startTime = System.currentTimeMillis()
            val status = twitter.showStatus(mInReplyToStatusId)   // 1ツイート分
            f.setLastTwitterRequestProfile("showStatus", startTime)

            if (TkConfig.debugMode) {
                Twitter4JUtil.dumpHttp2Info(twitter)
            }

            if (status == null) {
                MyLog.i("result is null")
                return null
            }

            // API Rate Limiting 状態の更新
            f.setLastRateLimitStatus(status.rateLimitStatus)

            return status
        } catch (e: TwitterException) {
            // API Rate Limiting 状態の更新
            f.setLastRateLimitStatus(e.rateLimitStatus)

            throw e
        }

    }

    override fun onPostExecuteWithContextFragment(status: Status?, context: Context, f: ConversationTimelineFragment) {
        // unset task
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return
        // A false return means another task is now current, so this result is dropped.
        if (!f.unsetCurrentTask(this)) {
            return  // タスクの同時実行エラー
        }

        if (status != null) {
            f.mLastLoadedTime = System.currentTimeMillis()
            MyLog.d(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (OneStatusLoadTask)")
        }

        f.setSwipeRefreshLayoutRefreshing(false)

        // Private-account tweets are recognized only on the CONVERSATION pane, when the exception
        // message contains both "403" and the given phrase. Any other failure gets the common
        // error toast.
        if (status == null) {
            val message = mTwitterException?.message
            MyLog.w("error message[" + message + "]")
            if (f.paneType === PaneType.CONVERSATION && message != null && message.contains("403") && message.contains("The request is understood")) {
                // targeting a private account's tweet
                MyLog.i("private のツイートっぽいのでメッセージを表示する")
                Toast.makeText(context, R.string.cannot_view_private_account_tweet, Toast.LENGTH_LONG).show()
            } else {
                showCommonTwitterErrorMessageToast()
            }
            f.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
            return
        }

        // 一番下に固定表示されているダミースペーサーと前回のページャーを除去
        f.removeLastDummySpacerAndPager()

        // Caching the status lets FutureReplySearchTask find it later through
        // DBCache.sStatusCache.
        DBCache.sStatusCache.put(status.id, status)

        f.appendStatusToList(status)

        f.addDummySpacer()

        // The tweet's inReplyToStatusId is passed on, so the fragment can continue the thread
        // upward.
        f.appendConversationStatusOrPager(status.inReplyToStatusId)

        // This runs only when mConversationAutoLoadCount is 0 and the pane has the
        // AUTO_SEARCH_REPLY_TWEETS parameter, so later steps of the chain do not start it again.
        if (f.mConversationAutoLoadCount == 0 && f.paneInfo.getParam("AUTO_SEARCH_REPLY_TWEETS") != null) {
            // 未来返信ツイートの自動読み込み（初回のみ）
            f.startFutureReplySearchTask()
        }

        // ページ読み込み完了を通知
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }

}
