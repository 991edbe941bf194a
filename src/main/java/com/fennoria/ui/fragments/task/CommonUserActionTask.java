/*
 * Runs a block, spam report or unblock for mUser in the background, then shows a toast and calls
 * the fragment's onAfterCommonUserActionTask on the UI thread. The background step passes the
 * start time to setLastTwitterRequestProfile under the request's name. The post step is skipped
 * entirely when the fragment is dead or its account changed, and otherwise runs only after
 * unsetCurrentTask accepts this task.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import twitter4a.TwitterException;
import twitter4a.at;
import twitter4a.az;

public class CommonUserActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, az, MyFragmentImpl> {

    private final MenuAction mAction;
    private final az mUser;

    public CommonUserActionTask(final MyFragmentImpl fragment, final az user, final MenuAction action) {
        // Only the fragment is passed to the base class, with no account id.
        super(fragment);
        mUser = user;
        mAction = action;
    }

    @Override
    protected az doInBackgroundWithInstanceFragment(final at twitter, final MyFragmentImpl fragment, final String... params) throws TwitterException {
        // The analytics event is sent before the switch, so it goes out even for actions the
        // switch ignores.
        fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + mAction);

        az user = null;
        long t = System.currentTimeMillis();
        switch (mAction) {
            case BlockUser:
                // ブロック
                user = twitter.createBlock(mUser.getId());
                fragment.setLastTwitterRequestProfile("createBlock", t);
                break;

            case ReportSpam:
                // スパム報告
                user = twitter.reportSpam(mUser.getId());
                fragment.setLastTwitterRequestProfile("reportSpam", t);
                break;

            case DestroyBlockUser:
                // ブロック解除
                user = twitter.destroyBlock(mUser.getId());
                fragment.setLastTwitterRequestProfile("destroyBlock", t);
                break;

            // Other actions make no request and return null, which the post step treats as an
            // error.
            default:
                break;
        }

        return user;
    }

    @Override
    protected void onPostExecuteWithContextFragment(final az user, final Context context, final MyFragmentImpl fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        if (fragment.unsetCurrentTask(this)) {
            // Any null user, including one from the default branch, gets only the common error
            // toast; there is no 403 or not-found handling here.
            if (user != null) {
                if (context != null) {
                    switch (mAction) {
                        case BlockUser:
                            Toast.makeText(context, R.string.blocked_message, Toast.LENGTH_SHORT).show();
                            break;

                        case ReportSpam:
                            Toast.makeText(context, R.string.reported_message, Toast.LENGTH_SHORT).show();
                            break;

                        case DestroyBlockUser:
                            Toast.makeText(context, R.string.destroy_block_message, Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }
                }

                // This is called after every non-null result, even when context is null and no
                // toast was shown.
                fragment.onAfterCommonUserActionTask(mAction);
            } else {
                showCommonTwitterErrorMessageToast();
            }

            FennoRia activity = fragment.getFennoRiaActivity();
            // The loading indicator is stopped on both the success and the error path.
            if (activity != null) {
                activity.onFennoRiaPageLoaded();
            }
        }
    }
}
