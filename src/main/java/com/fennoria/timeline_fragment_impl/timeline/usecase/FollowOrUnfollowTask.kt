/*
 * Follows or unfollows mScreenName for the tab's account, then reports the outcome and refreshes
 * the stored friend and follower ids. The background step calls destroyFriendship for
 * MenuAction.UNFOLLOW and createFriendship for every other action. It then writes the returned
 * user's raw JSON into the account's cache file for that screen name. The result step does nothing
 * once the fragment is dead or the account has changed, and a null user gives the common Twitter
 * error toast.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.MenuAction
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R

import jp.quasatro.util.MyLog

import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

internal class FollowOrUnfollowTask(fragment: PagerFragmentImpl, private val mScreenName: String, private val mAction: MenuAction) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, User?, PagerFragmentImpl>(fragment) {

    override fun onPostExecuteWithContextFragment(user: User?, context: Context, f: PagerFragmentImpl) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        try {
            if (user == null) {
                showCommonTwitterErrorMessageToast()
            } else {
                // Any action other than UNFOLLOW counts as a follow, matching the choice made in
                // the background step.
                val message = if (mAction == MenuAction.UNFOLLOW) {
                    R.string.unfollow_done
                } else {
                    R.string.follow_done
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

                // フォロー／フォロワーIDを再読み込みする
                f.fennoRiaActivity!!.mainUseCaseProvider.autoLoadFriendFollowerIds(f.fennoRiaActivity!!, true)
            }
        } catch (e: NullPointerException) {
            MyLog.e(e)
        }

    }

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: PagerFragmentImpl, vararg params: String): User? {
        val user: User?
        if (mAction == MenuAction.UNFOLLOW) {
            user = f.lastTwitterRequestDelegate.withProfile("destroyFriendship") {
                twitter.destroyFriendship(mScreenName)
            }
        } else {
            user = f.lastTwitterRequestDelegate.withProfile("createFriendship") {
                twitter.createFriendship(mScreenName)
            }
        }

        // 最新のユーザー情報をアカウントフォルダにキャッシュする
        if (user != null) {
            // The file name comes from mScreenName rather than from the returned user, so the
            // cache is keyed by the name the caller passed in.
            val cacheFilename = CoreProfileUtil.makeProfileJsonFilename(mScreenName)
            f.dumpTabAccountCacheFile(mContextRef.get(), cacheFilename, TwitterObjectFactory.getRawJSON(user))
        }

        return user
    }
}
