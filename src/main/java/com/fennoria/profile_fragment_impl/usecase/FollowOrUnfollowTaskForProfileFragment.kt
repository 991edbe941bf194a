/*
 * Toggles whether the tab account follows the user named by the pane's SCREEN_NAME param. The
 * background step picks unfollow or follow from the fragment's current relationship and writes the
 * returned user's raw JSON to the profile cache file. The UI step shows a toast, stores the
 * returned user on the fragment and starts a RelationshipLoadTask to reload the follow state. A
 * relationship must already be loaded; without one no request is sent and the user sees a failure
 * toast.
 */
package com.fennoria.profile_fragment_impl.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.MyLog
import twitter4j.Twitter
import twitter4j.User
import twitter4j.TwitterObjectFactory

class FollowOrUnfollowTaskForProfileFragment(profileFragment: ProfileFragment) : MyTwitterAsyncTaskWithInstanceFragment<String?, Void?, User?, ProfileFragment>(profileFragment) {
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ProfileFragment, vararg params: String?): User? {
        val paneInfo = f.paneInfo
        if (f.relationship == null) {
            MyLog.d("FollowOrUnfollowTaskForProfileFragment.doInBackground: mRelationship is null")
            return null
        }

        val paramScreenName = paneInfo.getParam("SCREEN_NAME")

        // isSourceFollowingTarget true sends destroyFriendship (unfollow); false sends
        // createFriendship (follow).
        val last_user = if (f.relationship!!.isSourceFollowingTarget) {
            f.withLastTwitterRequestProfile("destroyFriendship") {
                twitter.destroyFriendship(paramScreenName)
            }
        } else {
            f.withLastTwitterRequestProfile("createFriendship") {
                twitter.createFriendship(paramScreenName)
            }
        }

        // The cache is written only when a user came back and the fragment supplies a cache
        // filename for this pane.
        if (last_user != null) {
            val cacheFilename = f.getProfileCacheFilename(paneInfo)
            if (cacheFilename != null) {
                // ユーザプロフィールを保存する
                val rawJSON = TwitterObjectFactory.getRawJSON(last_user)
                f.dumpTabAccountCacheFile(mContextRef.get(), cacheFilename, rawJSON)
            }
        }
        return last_user
    }

    override fun onPostExecuteWithContextFragment(last_user: User?, context: Context, f: ProfileFragment) {
        // If the fragment is gone or its account changed, the result is dropped with no toast.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        try {
            if (last_user == null) {
                Toast.makeText(f.activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                return
            }

            val relationship = f.relationship
            if (relationship != null) {
                val msg: Toast
                // The toast is chosen from the relationship read before the reload below is
                // started, so true selects the unfollow message.
                msg = if (relationship.isSourceFollowingTarget) {
                    Toast.makeText(f.activity, R.string.unfollow_done, Toast.LENGTH_SHORT)
                } else {
                    Toast.makeText(f.activity, R.string.follow_done, Toast.LENGTH_SHORT)
                }
                msg.show()

                // プロフィール更新
                f.user = last_user

                // Reloading by the returned user's id brings the shown follow state up to date
                // after the toggle.
                val task = RelationshipLoadTask(f, last_user.id)
                task.parallelExecute()
            } else {
                // A relationship that went null is thrown into the catch below, so it is only
                // logged: no toast is shown and f.user is not updated.
                throw NullPointerException()
            }
        } catch (e: NullPointerException) {
            MyLog.e(e)
        }
    }
}
