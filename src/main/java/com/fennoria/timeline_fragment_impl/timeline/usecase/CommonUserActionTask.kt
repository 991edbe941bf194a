/*
 * Runs one of three user actions (block, report spam, unblock) against the Twitter API in the
 * background for a pager fragment, then reports the outcome on the UI thread. The background step
 * records an analytics event and wraps the API call in the fragment's lastTwitterRequestDelegate
 * profiling. It returns the resulting User, or null for any other action. The UI step checks that
 * the fragment is still valid and that this task is still the current one. It then shows a
 * per-action toast, hands the user to onAfterCommonUserActionTask and signals unreadCountUpdated.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.MenuAction
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R

import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

internal class CommonUserActionTask(
    myFragment: PagerFragmentImpl,
    private val mUser: User,
    private val mAction: MenuAction,
    private val firebaseAnalytics: FirebaseAnalyticsCompat
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, PagerFragmentImpl>(myFragment) {

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: PagerFragmentImpl, vararg params: String): User? {

        // The event is sent before the action switch, so it is recorded for every action,
        // including ones that make no API call; the path embeds mAction's string form.
        firebaseAnalytics.selectItem("/twitter/$mAction", f.requireContext()) // for FirebaseAnalytics

        // Any action other than these three yields null, which onPostExecuteWithContextFragment
        // treats as a failure and answers with the common error toast.
        return when (mAction) {
            MenuAction.BlockUser ->
                f.lastTwitterRequestDelegate.withProfile("createBlock") {
                    twitter.createBlock(mUser.id)
                }
            MenuAction.ReportSpam ->
                f.lastTwitterRequestDelegate.withProfile("reportSpam") {
                    twitter.reportSpam(mUser.id)
                }
            MenuAction.DestroyBlockUser ->
                f.lastTwitterRequestDelegate.withProfile("destroyBlock") {
                    twitter.destroyBlock(mUser.id)
                }
            else -> null
        }
    }

    override fun onPostExecuteWithContextFragment(user: User?, context: Context, f: PagerFragmentImpl) {
        f.run {
            // Returning here also skips unsetCurrentTask and the unread-count signal below.
            if (isFragmentDeadOrTwitterUserIdChanged(this@CommonUserActionTask)) { return }

            // 他の AsyncTask より先に終了していたら無視する
            if (!unsetCurrentTask(this@CommonUserActionTask)) {
                return
            }

            // Null covers both an unsupported action and an API call that produced no user.
            if (user == null) {
                showCommonTwitterErrorMessageToast()
            } else {
                when (mAction) {
                    MenuAction.BlockUser -> Toast.makeText(context, R.string.blocked_message, Toast.LENGTH_SHORT).show()
                    MenuAction.ReportSpam -> Toast.makeText(context, R.string.reported_message, Toast.LENGTH_SHORT).show()
                    MenuAction.DestroyBlockUser -> Toast.makeText(context, R.string.destroy_block_message, Toast.LENGTH_SHORT).show()
                    else -> {
                    }
                }
                // Only reached when the call returned a user, after the action's toast.
                onAfterCommonUserActionTask(mAction, user)
            }

            // Fires on success and on failure alike, once this task was confirmed as the current
            // one.
            mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
