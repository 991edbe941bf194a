/*
 * Static helpers for background jobs run from fragments: a liveness check before results are
 * delivered, error toasts for Twitter failures, and a request to the hosting activity to rebuild
 * its toolbars.
 */
package com.fennoria.core.rx;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.core.R;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.presenter.ShowTwitterExceptionMessagePresenter;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.core.util.TwitterExceptionToMessageConverter;

import jp.quasatro.util.MyLog;

import twitter4a.TwitterException;

public class TPRxUtil {
    public static boolean checkAlive(MyFragment myFragment) {
        boolean isAlive = true;
        // A null fragment counts as dead, the same as one whose current job is no longer running;
        // false tells the caller to drop the result.
        if (myFragment == null || !myFragment.isCurrentJobRunning()) {
            MyLog.notice("task canceled");
            isAlive = false;
        }
        return isAlive;
    }

    public static void showCommonTwitterErrorMessageToast(Context context, Throwable throwable) {
        // Any throwable that is not a TwitterException reaches the converter as null instead of
        // being inspected.
        TwitterException twitterException = throwable instanceof TwitterException ? (TwitterException) throwable : null;
        ShowTwitterExceptionMessagePresenter.showErrorMessage(context, new TwitterExceptionToMessageConverter().convert(context, twitterException));
    }

    public static boolean showPrivateAccountTimelineWarningToast(Context context, TwitterException twitterException) {
        String msg = twitterException != null ? twitterException.getMessage() : null;
        MyLog.warn("error message[" + msg + "]");
        // Both substrings must appear in the exception message, and a null exception or message
        // never matches; true tells the caller the error was already handled here with an
        // informational toast.
        if (msg != null && msg.contains("401") && msg.contains("Authentication credentials")) {
            // private のTLは見れなくて当然なので無視する
            MyLog.info("private のTLは見れなくて当然なので無視する");

            // 情報として通知のみしておく
            Toast.makeText(context, R.string.cannot_view_private_account_timeline, Toast.LENGTH_LONG).show();

            return true;
        }
        return false;
    }

    /**
     * メインツールバーの再セットアップ
     */
    public static void updateMainToolbar(MyFragment myFragment) {
        FragmentActivity activity = myFragment.getActivity();
        // getActivity may return null once the fragment is detached; instanceof is false for null,
        // so the call is then skipped, as it is for activities not implementing the interface.
        if (activity instanceof FennoRiaInterface) {
            ((FennoRiaInterface) activity).myUpdateToolbars();
        }
    }
}
