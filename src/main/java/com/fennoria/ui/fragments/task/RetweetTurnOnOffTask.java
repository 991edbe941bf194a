/*
 * Toggles whether the tab account sees retweets from the profile's user, then reads the friendship
 * again so the fragment shows the server's state. The background step keeps the current
 * notification flag, inverts the retweet flag, waits briefly and fetches the friendship. It then
 * caches the raw JSON and mirrors the new retweet flag into the account's no-retweets id set,
 * saving that set before it returns. A relationship must already be loaded on the fragment,
 * because the toggle is derived from it. The main-thread step shows a done toast, stores the new
 * relationship and renders only while the activity is in the foreground.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.i;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.core.util.NoRetweetsIdsManager;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.ac;
import twitter4a.at;

public class RetweetTurnOnOffTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ac, ProfileFragment> {

    public RetweetTurnOnOffTask(ProfileFragment fragment) {
        super(fragment);
    }

    @Override
    protected ac doInBackgroundWithInstanceFragment(at twitter, ProfileFragment fragment, String... strings) throws TwitterException {
        ac result = null;

        // タブ設定情報
        PaneInfo paneInfo = fragment.getPaneInfo();
        if (paneInfo == null) {
            h.a("RetweetTurnOnOffTask.doInBackground: mPaneInfo is null");
            return result;
        }
        // Without a loaded relationship there is nothing to invert, so the task returns null and
        // the post step shows the failure toast.
        if (fragment.getRelationship() == null) {
            h.a("RetweetTurnOnOffTask.doInBackground: mRelationship is null");
            return result;
        }

        i activity = fragment.getActivity();

        String screenName = paneInfo.getParam("SCREEN_NAME");
        long start = System.currentTimeMillis();
        // Notifications are passed through unchanged and only the retweet flag flips. For example,
        // a relationship with isSourceWantRetweets true sends false.
        twitter.updateFriendship(screenName,
                fragment.getRelationship().isSourceNotificationsEnabled(),
                !fragment.getRelationship().isSourceWantRetweets());
        SystemClock.sleep(100L);
        // The result of this read becomes the task's result, not the result of the update.
        result = twitter.showFriendship(twitter.getScreenName(), screenName);
        fragment.setLastTwitterRequestProfile("updateFriendship, showFriendship", start);

        // キャッシュファイルに保存しておく
        String cacheFilename = fragment.getRelationshipCacheFilename(paneInfo);
        if (cacheFilename != null) {
            fragment.dumpTabAccountCacheFile(activity, cacheFilename, TwitterObjectFactory.getRawJSON(result));
            h.e("saved[" + cacheFilename + "], wantRetweets[" + result.isSourceWantRetweets() + "]");
        }

        // RT非表示ユーザ一覧も更新する
        final NoRetweetsIdsManager noRetweetsIdsManager = AppCache.getNoRetweetsIdsManager(fragment.getTabAccountUserId());
        // The set follows the server's answer, not the requested value: if retweets are wanted,
        // the target id is removed; if not, it is added.
        if (result.isSourceWantRetweets()) {
            noRetweetsIdsManager.remove(result.getTargetUserId());
        }else {
            noRetweetsIdsManager.add(result.getTargetUserId());
        }
        // Written here on the background thread, so it is done before the main-thread step runs.
        noRetweetsIdsManager.saveBlocking(fragment.getActivity(), fragment.getTabAccountUserId());

        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ac result, Context context, ProfileFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this) == false) {
            try {
                if (result == null) {
                    // 通信エラー等
                    Toast.makeText(fragment.getActivity(), R.string.common_failed_message, 0).show();
                } else {
                    // Viewに展開する
                    String screenName = fragment.getPaneInfo().getParam("SCREEN_NAME");
                    // Read before setRelationship replaces the old value, so it holds the state
                    // before the toggle. If the old value was true, retweets are now hidden and
                    // hide_retweet_done is shown.
                    int resId = (fragment.getRelationship().isSourceWantRetweets()) ? R.string.hide_retweet_done : R.string.show_retweet_done;
                    String message = fragment.getActivity().getString(resId, screenName);
                    Toast.makeText(fragment.getActivity(), message, 0).show();
                    fragment.setRelationship(result);

                    // バックグラウンドへ遷移済みなら処理しない
                    FennoRia fennoRia = fragment.getFennoRiaActivity();
                    // The toast and the stored relationship have already been handled; only
                    // rendering and the page-loaded callback are skipped in the background.
                    if (fennoRia == null || !fennoRia.mIsForeground) {
                        h.c("バックグラウンドなので終了する");
                        return;
                    }

                    fragment.doRender();

                    fennoRia.onFennoRiaPageLoaded();
                }
            } catch (NullPointerException e) {
                h.b(e);
            }
        }
    }
}
