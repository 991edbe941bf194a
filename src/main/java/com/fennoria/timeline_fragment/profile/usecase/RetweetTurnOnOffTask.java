/*
 * Flips whether retweets from the profile user are shown for the tab account, then refreshes the
 * relationship and the local state. The background step needs a relationship already loaded on the
 * fragment. It sends updateFriendship with the current notification flag and the inverted
 * wantRetweets flag, waits 100 ms, reads the relationship back, rewrites its cache file and
 * updates and saves the tab account's no-retweets id list. The post-execute step shows a toast
 * with the outcome, stores the new relationship and renders it only while the activity is in the
 * foreground.
 */
package com.fennoria.timeline_fragment.profile.usecase;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import com.fennoria.core.AppCache;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.core.util.NoRetweetsIdsManager;
import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.profile.ProfileFragment;

import jp.quasatro.util.MyLog;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public class RetweetTurnOnOffTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment> {

    public RetweetTurnOnOffTask(ProfileFragment fragment) {
        super(fragment);
    }

    @Override
    public Relationship doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment f, String... params) {
        PaneInfo paneInfo = f.getPaneInfo();

        // Without a loaded relationship the current flags are unknown, so nothing is sent and the
        // null result later shows the failure toast.
        if (f.getRelationship() == null) {
            MyLog.d("RetweetTurnOnOffTask.doInBackground: mRelationship is null");
            return null;
        }

        //
        // リツイート表示ON/OFF設定
        //
        String screenName = paneInfo.getParam("SCREEN_NAME");
        Relationship relationship;
        long startTime = System.currentTimeMillis();
        try {
            // The notification flag is sent back unchanged and only wantRetweets is inverted: a
            // current true sends false, which hides retweets.
            twitter.updateFriendship(screenName,
                    f.getRelationship().isSourceNotificationsEnabled(),
                    !f.getRelationship().isSourceWantRetweets());
            // Blocks only this background thread for 100 ms between the update and the read-back
            // call.
            SystemClock.sleep(100);
            relationship = twitter.showFriendship(twitter.getScreenName(), screenName);
            // Both calls share one label, and the start time is taken before the update, so the
            // recorded span includes the sleep.
            f.setLastTwitterRequestProfile("updateFriendship, showFriendship", startTime);

            // 常にキャッシュ更新
            String filename = f.getRelationshipCacheFilename(paneInfo);
            if (filename != null) {
                String json = TwitterObjectFactory.getRawJSON(relationship);
                f.dumpTabAccountCacheFile(mContextRef.get(), filename, json);
                MyLog.dd("saved[" + filename + "]" +
                        ", wantRetweets[" + relationship.isSourceWantRetweets() + "]");
            }

            // RT非表示リスト更新
            NoRetweetsIdsManager idsManager = AppCache.getNoRetweetsIdsManager(f.getTabAccountUserId());
            // The list follows the flag the server returned, not the one requested: wanting
            // retweets removes the target id, otherwise it is added.
            if (relationship.isSourceWantRetweets()) {
                idsManager.remove(relationship.getTargetUserId());
            } else {
                idsManager.add(relationship.getTargetUserId());
            }
            // 保存して終了
            idsManager.saveBlocking(mContextRef.get(), f.getTabAccountUserId());
        } catch (TwitterException e) {
            // The checked exception is rethrown unchanged, so it propagates out of the background
            // step.
            throw sneakyThrow(e);
        }
        return relationship;
    }

    @Override
    public void onPostExecuteWithContextFragment(Relationship relationship, Context context, ProfileFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        try {
            if (relationship == null) {
                //失敗した
                Toast.makeText(f.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                //成功した
                String screenName = f.getPaneInfo().getParam("SCREEN_NAME");
                // The fragment still holds the old relationship here, because setRelationship
                // comes after. An old wantRetweets of true means retweets were just hidden, so
                // hide_retweet_done is shown.
                String message = f.getActivity().getString(f.getRelationship().isSourceWantRetweets() ?R.string.hide_retweet_done : R.string.show_retweet_done, screenName);
                Toast.makeText(f.getActivity(), message, Toast.LENGTH_SHORT).show();
                // 画面更新
                f.setRelationship(relationship);
                FennoRiaInterface activity = f.getFennoRiaActivity();
                if (activity == null || !activity.getMIsForeground()) {
                    MyLog.w("バックグラウンドなので終了する");
                    return;
                }
                f.doRender();
                activity.onFennoRiaPageLoaded();
            }
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the original exception
        // escapes as is.
        throw (T) thrown;
    }
}
