/*
 * Checks in the background whether the tab's account may send a direct message to mScreenName, and
 * runs mAfterLogic only when it may. A progress dialog opens in onPreExecute and is closed as the
 * first step of onPostExecuteWithContextFragment, so it closes even when the fragment is already
 * gone. The background step returns a Relationship or null. Null covers both a missing screen name
 * and the account's own screen name, and it ends in the common failure toast.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R

import jp.quasatro.util.MyLog

import twitter4j.Relationship
import twitter4j.Twitter
import twitter4j.TwitterException

internal class DirectMessageSendableCheckTask(fragment: PagerFragmentImpl, private val mScreenName: String?, private val mAfterLogic: Runnable) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship?, PagerFragmentImpl>(fragment) {

    override fun onPreExecute() {
        super.onPreExecute()
        myShowProgressDialog(mContextRef.get(), "Loading...")
    }

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: PagerFragmentImpl, vararg params: String): Relationship? {
        if (mScreenName == null || mScreenName == f.tabAccountScreenName) {
            MyLog.d("no screenname (may be me?)")
            return null
        } else {
            try {
                return f.lastTwitterRequestDelegate.withProfile("showFriendship", false) {
                    twitter.showFriendship(twitter.screenName, mScreenName)
                }
            } catch (e: TwitterException) {
                // The rate limit from the failed request is kept on the fragment before the
                // exception is rethrown to the base task.
                f.lastRateLimitStatus = e.rateLimitStatus
                throw e
            }
        }
    }

    override fun onPostExecuteWithContextFragment(result: Relationship?, context: Context, f: PagerFragmentImpl) {
        myCloseProgressDialog()
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        try {
            if (result == null) {
                Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
            } else {
                // canSourceDm is read from the source side, which is the logged-in account passed
                // first to showFriendship.
                if (result.canSourceDm()) {
                    mAfterLogic.run()
                } else {
                    // お相手はMyフォロワー対象者ではない
                    Toast.makeText(context, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show()
                }
                // This runs after either the refusal toast or mAfterLogic, but never when the
                // result was null.
                f.mainActivityViewModel.unreadCountUpdated.call()
            }
        } catch (e: NullPointerException) {
            MyLog.e(e)
        }

    }
}
