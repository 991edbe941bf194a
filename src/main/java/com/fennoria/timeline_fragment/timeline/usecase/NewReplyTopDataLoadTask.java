/*
 * Fetches the single newest mention for the fragment's account on a background thread, then
 * compares its id with the top reply id held in NotificationStaticData. A larger id shows the
 * new-reply button and may post a notification. Otherwise the button is hidden and the reply
 * pane's fragment gets its last loaded time refreshed. doInBackgroundWithInstanceFragment produces
 * the list and onPostExecuteWithContextFragment consumes it. The latter ends with
 * onFennoRiaPageLoaded unless the fragment is dead, its account changed, or the activity is not in
 * the foreground.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fennoria.core.NotificationStaticData;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.ui.adapter.PaneFragmentPagerAdapter;
import com.fennoria.core.usecase.NotificationUseCase;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.domain.PaneType;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import i.g.IntRange;

import jp.quasatro.util.MyLog;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

// 最新のリプライを1件取得して新着リプライをチェックするタスク
public final class NewReplyTopDataLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<twitter4j.Status>, TimelineFragment> {
    public NewReplyTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
    }

    /**
     * The comparison is strict, so an id equal to the stored one (for example 500 against 500)
     * counts as already seen and hides the button instead of showing it.
     */
    private void checkReplyTopStatusId(
            FennoRiaInterface tpi,
            long replyTopStatusId,
            twitter4j.Status tweet
    ) {
        MyLog.d("checkReplyTopStatusId[" + replyTopStatusId + "][" + NotificationStaticData.sReplyTopStatusId + "]");
        if (replyTopStatusId > NotificationStaticData.sReplyTopStatusId) {
            // 新着リプライボタン表示
            tpi.setReplyNewButtonVisibility(View.VISIBLE);

            // 新着リプライ通知
            showNewReplyNotificationIfPrefEnabled(tpi, tweet);
        } else {
            // 新着リプライボタン非表示
            tpi.setReplyNewButtonVisibility(View.GONE);

            // リプライタブを探す
            IntRange replyTimelineIndices = tpi.getMPaneInfoList().getIndices();
            // Walks the pane list by index and stops at the first REPLY pane; the same index is
            // then used on the pager adapter, so the adapter's pages are expected in pane-list
            // order.
            for (int i = replyTimelineIndices.getFirst(); i <= replyTimelineIndices.getLast(); i++) {
                if (tpi.getMPaneInfoList().get(i).getType() == PaneType.REPLY) {
                    // 見つかった場合は、そのフラグメントの最終読み込み時刻を更新する
                    PaneFragmentPagerAdapter adapter = tpi.getMFragmentPagerAdapter();
                    // When the adapter is null or has no fragment at that index, the instanceof
                    // test fails and nothing is updated, but the loop still stops at this pane.
                    Fragment fragment = adapter != null ? adapter.getFragment(i) : null;
                    if (fragment instanceof TimelineFragment) {
                        ((TimelineFragment) fragment).setLastLoadedTime();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The forced reload flag is set even when the notification preference is off. Returns true
     * only when ShowReplyNotification (true when unset) is on and NotificationUseCase reports
     * success; checkReplyTopStatusId ignores the result.
     */
    private boolean showNewReplyNotificationIfPrefEnabled(FennoRiaInterface tpi, twitter4j.Status tweet) {
        // 次回のDBロード後にリプライを強制リロードする
        NotificationStaticData.sForceReloadReplyAfterNextDBLoad = true;

        // 通知
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(tpi.getApplicationContext());
        if (pref.getBoolean("ShowReplyNotification", true)) {
            return NotificationUseCase.INSTANCE.showNewReplyNotification(tpi, tpi, tweet, false);
        }
        return false;
    }

    @Override
    public ResponseList<twitter4j.Status> doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment f, String... params) {
        try {
            MyLog.d("NewReplyTopDataLoadTask, start");
            Paging paging = new Paging();
            // Only the newest mention is needed for the id comparison, so one item is requested.
            paging.setCount(1);

            long startTime = System.currentTimeMillis();
            ResponseList<twitter4j.Status> result = twitter.getMentionsTimeline(paging);

            // The start time is taken before the request, so the recorded profile covers the whole
            // network call.
            f.setLastTwitterRequestProfile("getMentionsTimeline", startTime, false);

            if (result == null) {
                MyLog.i("result is null");
                return null;
            }
            return result;

        } catch (TwitterException e) {
            // Keeps the rate limit status carried by the failed response before the exception
            // leaves this method.
            f.setLastRateLimitStatus(e.getRateLimitStatus());

            // 検査例外をそのまま呼び出し元へ投げる
            throw rethrow(e);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(ResponseList<twitter4j.Status> tweets, Context context, TimelineFragment f) {
        // Results are dropped when the fragment is gone or its account switched while the request
        // ran, so one account's mention never updates another account's screen.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        final FennoRiaInterface tpi = f.getFennoRiaActivity();
        // In the background, nothing is updated and onFennoRiaPageLoaded is not called either.
        if (tpi == null || !tpi.getMIsForeground()) {
            MyLog.w("バックグラウンドなので終了する");
            return;
        }

        MyLog.d("NewReplyTopDataLoadTask size[" + (tweets != null ? tweets.size() : "-") + "]");
        // A null or empty result skips the id check but still reaches onFennoRiaPageLoaded below.
        if (tweets != null && tweets.size() >= 1) {
            twitter4j.Status tweet = tweets.get(0);
            long replyTopStatusId = tweet.getId();
            checkReplyTopStatusId(tpi, replyTopStatusId, tweet);
        }

        tpi.onFennoRiaPageLoaded();
    }

    /**
     * The unchecked generic cast lets a checked TwitterException be thrown without declaring or
     * wrapping it, and the RuntimeException return type lets the caller write throw rethrow(e) so
     * its catch block ends in a throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
