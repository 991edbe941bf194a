/*
 * Runs a block, unblock or spam-report request against one user on a background thread and reports
 * the outcome through the fragment. The background step logs an analytics event, calls the
 * matching Twitter API with the user's id and records the request timing on the fragment. On the
 * main thread the result is dropped if the fragment is gone, the account changed, or this task is
 * no longer the fragment's current task. Otherwise it shows a toast, passes a non-null result to
 * the fragment, and tells the activity the page has loaded.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.timeline_fragment.MyFragmentImpl;
import com.fennoria.timeline_fragment.R;

import org.jetbrains.annotations.NotNull;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class CommonUserActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, MyFragmentImpl> {
    public final User mUser;
    public final MenuAction mAction;
    public final FirebaseAnalyticsCompat firebaseAnalytics;

    public CommonUserActionTask(
            MyFragmentImpl myFragment,
            User user,
            MenuAction action,
            FirebaseAnalyticsCompat firebaseAnalytics) {
        super(myFragment);

        this.mUser = user;
        this.mAction = action;
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public User doInBackgroundWithInstanceFragment(@NotNull Twitter twitter, @NotNull MyFragmentImpl myFragment, @NotNull String... strings) throws TwitterException {
        // The event is logged before the switch, so it fires for every action, including ones the
        // switch does not handle.
        firebaseAnalytics.selectContent("/twitter/" + mAction);

        // Taken before the request so that setLastTwitterRequestProfile can measure how long the
        // API call took.
        long start = System.currentTimeMillis();
        User res;
        switch (mAction) {
            case DestroyBlockUser:
                res = twitter.destroyBlock(mUser.getId());
                myFragment.setLastTwitterRequestProfile("destroyBlock", start);
                break;
            case BlockUser:
                res = twitter.createBlock(mUser.getId());
                myFragment.setLastTwitterRequestProfile("createBlock", start);
                break;
            case ReportSpam:
                res = twitter.reportSpam(mUser.getId());
                myFragment.setLastTwitterRequestProfile("reportSpam", start);
                break;
            // Any other MenuAction sends no request and returns null, which the post-execute step
            // turns into the generic error toast.
            default:
                res = null;
        }
        return res;
    }

    @Override
    public void onPostExecuteWithContextFragment(User result, @NotNull Context context, @NotNull MyFragmentImpl myFragment) {
        if (myFragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        // False means another task has replaced this one in the fragment. The stale result is then
        // discarded, so it cannot show a toast or update the fragment.
        if (!myFragment.unsetCurrentTask(this)) {
            // not current task
            return ;
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        } else {
            switch (mAction) {
                case DestroyBlockUser:
                    Toast.makeText(context, R.string.destroy_block_message, Toast.LENGTH_SHORT).show();
                    break;
                case BlockUser:
                    Toast.makeText(context, R.string.blocked_message, Toast.LENGTH_SHORT).show();
                    break;
                case ReportSpam:
                    Toast.makeText(context, R.string.reported_message, Toast.LENGTH_SHORT).show();
                    break;
            }

            myFragment.onAfterCommonUserActionTask(mAction, result);
        }

        // Reached on both success and failure, so the activity is told the page has loaded even
        // after an error toast.
        FennoRiaInterface fennoRiaActivity = myFragment.getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
    }
}
