/*
 * Fetches one tweet by id on a worker thread and adds it to a conversation timeline, one hop at a
 * time up a reply chain. The background step calls showStatus and records the request profile and
 * rate-limit status on the fragment, whether the call succeeds or throws. The post-execute step
 * runs only for the fragment's current task. On success it caches the status, appends it with a
 * spacer, and appends either the next in-reply-to status or a pager for it. On failure it shows an
 * error toast and clears the loading state of the one-status pager items.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.core.data.ListData;
import com.fennoria.core.util.Twitter4AUtil;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.ConversationTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DebugSettings;

import twitter4a.Status;
import twitter4a.Twitter;
import twitter4a.TwitterException;

public class OneStatusLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Status, ConversationTimelineFragment> {
    /**
     * Id of the tweet to fetch; each finished load hands the loaded tweet's own in-reply-to id to
     * the fragment for the next hop.
     */
    final long mInReplyToStatusId;

    public OneStatusLoadTask(ConversationTimelineFragment fragment, long inReplyToId) {
        super(fragment);
        mInReplyToStatusId = inReplyToId;
    }

    @Override
    protected Status doInBackgroundWithInstanceFragment(Twitter twitter, ConversationTimelineFragment fragment, Void... params) throws TwitterException {
        // Without pane info there is nothing to load, so the task yields null and takes the
        // failure path in onPostExecute.
        if (fragment.getPaneInfo() == null) {
            return null;
        }

        try {
            // Firebase Analytics
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());

            // Time taken before the request and passed to setLastTwitterRequestProfile as the id
            // of this request.
            long threadId = System.currentTimeMillis();
            Status status = twitter.showStatus(mInReplyToStatusId);
            fragment.setLastTwitterRequestProfile("showStatus", threadId);
            if (DebugSettings.DEBUG) {
                Twitter4AUtil.dumpHttp2Info(twitter);
            }

            if (status == null) {
                DebugLog.e("result is null");
                return null;
            }

            fragment.setLastRateLimitStatus(status.getRateLimitStatus());
            return status;
        } catch(TwitterException e) {
            // Rate-limit info is recorded even for a failed call, then the exception is rethrown
            // so the base class sees the failure.
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(Status status, Context context, ConversationTimelineFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(OneStatusLoadTask.this)) {
            return;
        }
        // A false result means a newer task replaced this one, so this older result must not touch
        // the list.
        if (fragment.unsetCurrentTask(OneStatusLoadTask.this) == false) {
            // 既に新しいタスクが動いている場合のみ、既存タスク完了時の onPostExecute() は処理をスキップする
            return;
        }

        if (status != null) {
            // status loaded
            //******** 最終ロード日時更新 *********
            fragment.mLastLoadedTime = System.currentTimeMillis(); // ロード完了日時保存
            DebugLog.d(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (OneStatusLoadTask)");
        }

        // 更新終了
        fragment.setSwipeRefreshLayoutRefreshing(false);

        if (status == null) {
            // 読み込み失敗
            String errorMessage = mTwitterException != null ? mTwitterException.getMessage() : null;
            DebugLog.w("error message[" + errorMessage + "]");

            // A 403 whose message contains "The request is understood", seen in a conversation
            // pane, gets the private-account toast; every other failure, including a null message,
            // gets the common Twitter error toast.
            if (fragment.getPaneType() == PaneType.CONVERSATION &&
                    errorMessage != null
                    && errorMessage.contains("403")
                    && errorMessage.contains("The request is understood")) {
                DebugLog.e("private のツイートっぽいのでメッセージを表示する");
                Toast.makeText(context, R.string.cannot_view_private_account_tweet, Toast.LENGTH_LONG).show();
            } else {
                showCommonTwitterErrorMessageToast();
            }

            // Lets the one-status pager rows be tapped again after a failure.
            fragment.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER);

        } else {
            // load success

            // List 末尾のスペーサーとPagerを削除
            fragment.removeLastDummySpacerAndPager();

            // cache
            AppCache.sStatusCache.put(status.getId(), status);

            // add list
            fragment.appendStatusToList(status);

            // add spacer
            fragment.addDummySpacer();

            // have in_reply_to
            long nextReplyToStatusId = status.getInReplyToStatusId();
            // Continues the chain: the fragment adds either the next tweet or a pager for it,
            // based on this status's in-reply-to id.
            fragment.appendConversationStatusOrPager(nextReplyToStatusId);

            // The future-reply search starts only while the auto-load count is still 0 and the
            // pane has the AUTO_SEARCH_REPLY_TWEETS parameter.
            if ((fragment.mConversationAutoLoadCount == 0) && (fragment.getPaneInfo().getParam("AUTO_SEARCH_REPLY_TWEETS") != null)) {
                // 未来方向に会話をたどるオプションが ON だったら 1回だけ検索する
                fragment.startFutureReplySearchTask();
            }

            // onPageLoaded()も呼ぶ
            FennoRia fennoRiaActivity = fragment.getFennoRiaActivity();
            if (fennoRiaActivity != null) {
                fennoRiaActivity.onFennoRiaPageLoaded();
            }
        }
    }
}
