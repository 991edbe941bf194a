/*
 * Checks the stored Twitter credentials for the account at accountIndex.
 * doInBackgroundWithInstance calls verifyCredentials, and onPostExecuteWithContext compares the
 * returned screen name with the one stored in preferences. If they differ, it stores the account
 * with the saved token and secret, stops the user stream, and restarts the activity when the
 * context is a FennoRia. A progress dialog is opened in onPreExecute and closed first thing in the
 * post step.
 */
package com.fennoria.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.fennoria.FennoRia;
import com.fennoria.UserStreamManager;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.at;
import twitter4a.az;

public class VerifyCredentialsTask extends MyTwitterAsyncTaskWithInstance<Void, Void, az> {

    public VerifyCredentialsTask(Context context, long accountIndex) {
        super(context, accountIndex);
    }

    @Override
    protected az doInBackgroundWithInstance(at twitter, Void... params) throws TwitterException {
        return twitter.verifyCredentials();
    }

    @Override
    protected void onPostExecuteWithContext(az user, Context context) {
        myCloseProgressDialog();
        
        // A null user shows the common error toast and skips every update, including the success
        // toast.
        if (user==null) {
            showCommonTwitterErrorMessageToast();
            return;
        }

        SharedPreferences pref = PrefUtil.getSharedPreferences(context);
        
        // 以前のスクリーンネームと異なるアカウントだったら SUserStream を再起動する
        String previousScreenName = pref.getString("TwitterScreenName", "");
        if (!previousScreenName.equals(user.getScreenName())) {
            h.a("update credentials [" + previousScreenName + "] -> [" + user.getScreenName() + "]");
            // Token and secret come from the preferences, not from the verify call, and are stored
            // with the returned user id and screen name.
            String token = pref.getString("TwitterToken", "");
            String tokenSecret = pref.getString("TwitterTokenSecret", "");

            // アカウント情報の更新
            AccountUtil.addNewAccount(context, user.getId(), user.getScreenName(), token, tokenSecret);

            // The stream is stopped before the activity restart is requested.
            UserStreamManager.stopAsync();

            // Activity再起動
            if (context instanceof FennoRia) {
                ((FennoRia)context).doRestartFennoRiaActivity();
            }
        }

        // Shown for every non-null user, whether or not the account changed.
        Toast.makeText(context, "Account data updated", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        myShowProgressDialog(mContextRef.get(),"Loading...");
    }
}
