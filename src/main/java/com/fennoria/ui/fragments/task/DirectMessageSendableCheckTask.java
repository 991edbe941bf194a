/*
 * Checks whether the tab account can send a direct message to mScreenName and runs mAfterLogic
 * only when it can. A progress dialog opens in onPreExecute and closes at the start of the post
 * step. The background step asks showFriendship for the relationship between the client's own
 * screen name and the target. It skips the request when the target is null or equals the tab
 * account's screen name. The post step shows a failure toast for null, runs mAfterLogic when
 * canSourceDm is true, or shows a cannot-send toast.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.ac;
import twitter4a.at;

// DMが相手に送信可能かチェック
public class DirectMessageSendableCheckTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ac, TimelineFragment> {

    private final Runnable mAfterLogic;
    final String mScreenName;

    public DirectMessageSendableCheckTask(TimelineFragment fragment, String screenName, Runnable afterLogic) {
        super(fragment);
        mScreenName = screenName;
        mAfterLogic = afterLogic;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = mContextRef.get();
        myShowProgressDialog(context, "Loading...");
    }

    @Override
    protected ac doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, String... dummy) throws TwitterException {
        ac relationship = null;
        // The comparison is case-sensitive; a skipped request returns null, which the post step
        // shows as the failure toast.
        if (mScreenName == null || mScreenName.equals(fragment.getTabAccountScreenName())) {
            h.a("no screenname (may be me?)");
        } else {
            try {
                long startTime = System.currentTimeMillis();
                relationship = twitter.showFriendship(twitter.getScreenName(), mScreenName);
                fragment.setLastTwitterRequestProfile("showFriendship", startTime, false);
            } catch (TwitterException e) {
                // The rate-limit status is stored before rethrowing, so the fragment keeps it even
                // when the request fails.
                fragment.setLastRateLimitStatus(e.getRateLimitStatus());
                throw e;
            }
        }
        return relationship;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ac relationship, Context context, TimelineFragment fragment) {
        // Closed before the dead-fragment check, so the dialog is dismissed on every path.
        myCloseProgressDialog();
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        try {
            // The page-loaded notice is sent only when a relationship came back, whether or not a
            // DM is possible.
            if (relationship == null) {
                // 失敗
                Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // 成功
                if (relationship.canSourceDm()) {
                    // 送信可能
                    mAfterLogic.run();

                } else {
                    // 送信不可
                    Toast.makeText(context, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show();
                }

                // ページ読み込み完了を通知
                FennoRia activity = fragment.getFennoRiaActivity();
                if (activity != null) {
                    activity.onFennoRiaPageLoaded();
                }
            }
        } catch (NullPointerException e) {
            // Any NullPointerException in this block, such as from a null mAfterLogic, is passed
            // to h.b instead of leaving the post step.
            h.b(e);
        }
    }
}
