/*
 * Checks in the background whether the signed-in account may send a direct message to a screen
 * name, and if so runs a caller-supplied action. A progress dialog stays open for the whole
 * request. The friendship lookup records its timing, or on failure the rate-limit status, on the
 * fragment. On the main thread the dialog is closed and the result is dropped if the fragment is
 * gone or the account changed. Otherwise a null result shows a failure toast, a false canSourceDm
 * shows a refusal toast, and a true one runs the action.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import org.jetbrains.annotations.NotNull;

import jp.quasatro.util.MyLog;

import lombok.SneakyThrows;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DirectMessageSendableCheckTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, TimelineFragment> {
    public final String mScreenName;
    public final Runnable mAfterLogic;

    public DirectMessageSendableCheckTask(TimelineFragment f, String screenName, Runnable afterLogic) {
        super(f);
        mScreenName = screenName;
        mAfterLogic = afterLogic;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Shown before the background step starts, using the context held by the base class.
        myShowProgressDialog(mContextRef.get(), "Loading...");
    }

    @Override
    @SneakyThrows
    public Relationship doInBackgroundWithInstanceFragment(@NotNull Twitter twitter, @NotNull TimelineFragment f, @NotNull String... params) {
        // Twitterに接続してFriendship情報を問い合わせる

        // スクリーン名がない場合は中止
        if (mScreenName == null) {
            // Both this case and the own-account case return null, which the post-execute step
            // shows as the generic failure toast.
            MyLog.d("no screenname (may be me?)");
            return null;
        }

        // 自分宛てのDMは問い合わせない
        if (mScreenName.equals(f.getTabAccountScreenName())) {
            MyLog.d("no screenname (may be me?)");
            return null;
        }

        try {
            long start = System.currentTimeMillis();

            // The source is the signed-in account's own screen name from getScreenName, and the
            // target is the requested screen name.
            Relationship relationship = twitter.showFriendship(
                    twitter.getScreenName(),
                    mScreenName);

            f.setLastTwitterRequestProfile("showFriendship", start, false);
            return relationship;
        } catch (TwitterException e) {
            // The rate-limit status is stored on the fragment before the exception is rethrown to
            // the base class.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(Relationship relationship, @NotNull Context context, @NotNull TimelineFragment f) {
        // Closed before the liveness check, so the dialog is dismissed even when the result is
        // dropped.
        myCloseProgressDialog();

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // A NullPointerException anywhere below, including one thrown inside the caller's action,
        // is logged and swallowed.
        try {
            if (relationship == null) {
                Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                return;
            }

            if (relationship.canSourceDm()) {
                mAfterLogic.run();
            } else {
                Toast.makeText(context, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show();
            }

            FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
            if (fennoRiaActivity != null) {
                fennoRiaActivity.onFennoRiaPageLoaded();
            }
        } catch (NullPointerException e) {
            MyLog.e(e);
        }
    }
}
