/*
 * Checks an account's stored credentials against Twitter and refreshes the local account entry
 * when the screen name has changed. The base class supplies the Twitter instance for the account
 * id and the weak context reference. The background step only calls verifyCredentials. The result
 * is handled with a live context. A null user means the call failed, and only an error toast is
 * shown.
 */
package com.fennoria.main_usecase_impl.usecase

import android.app.Activity
import android.content.Context
import android.widget.Toast

import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstance
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.SharedUtil

import jp.quasatro.util.MyLog

import twitter4j.Twitter
import twitter4j.User

class VerifyCredentialsTask(context: Context, accountId: AccountId) : MyTwitterAsyncTaskWithInstance<Void?, Void?, User?>(context, accountId) {


    override fun onPreExecute() {
        super.onPreExecute()
        myShowProgressDialog(mContextRef.get(), "Loading...")
    }

    override fun doInBackgroundWithInstance(twitter: Twitter, vararg params: Void?): User? {
        return twitter.verifyCredentials()
    }

    override fun onPostExecuteWithContext(user: User?, context: Context) {
        myCloseProgressDialog()
        if (user == null) {
            showCommonTwitterErrorMessageToast()
            return
        }
        // A missing main account name is treated as empty, so any non-empty returned screen name
        // counts as a change.
        var prevMainAccountScreenName = context.asAuthInstanceProvider().accountProvider.getMainAccountScreenName()
        if (prevMainAccountScreenName == null) {
            prevMainAccountScreenName = ""
        }

        // スクリーン名が変更されていれば保存する
        if (prevMainAccountScreenName != user.screenName) {
            // OAuth tokens
            val sp = PrefUtil.getSharedPreferences(context)
                ?: return

            // アカウント一覧を更新する
            MyLog.d("update credentials [$prevMainAccountScreenName] -> [${user.screenName}]")
            // The tokens are read from preferences and default to empty. The account is then
            // re-registered under the user's id with the new screen name.
            val oauthToken = sp.getString("TwitterToken", "")
            val oauthTokenSecret = sp.getString("TwitterTokenSecret", "")
            context.asAuthInstanceProvider().accountRepository.addNewAccount(
                AccountId(user.id),
                user.screenName,
                oauthToken!!,
                oauthTokenSecret!!
            )
            if (context is FennoRiaInterface) {
                // メイン画面の場合は再起動する
                SharedUtil.doRestartFennoRiaActivity(context as Activity)
            }
        }
        // This toast also shows when the name was unchanged. It is skipped only on a null user or
        // when preferences are unavailable.
        Toast.makeText(context, "Account data updated", Toast.LENGTH_SHORT).show()
    }
}
