/*
 * Loads the user lists for the tab's account and keeps only those owned by that account. The
 * result step filters and reverse-sorts the returned list in place, then copies it into the
 * fragment's mLastLoadedList. After that it starts UserListOwnershipsLoadTask for mTargetUser, but
 * only while the fragment is still alive. A null response ends the chain with the common error
 * toast.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl

import java.util.ArrayList

import k.x.n_2

import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User
import twitter4j.UserList

internal class ListLoadTaskForAddToList(
        myFragment: PagerFragmentImpl,
        private val mTargetUser: User)
    : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>?, PagerFragmentImpl>(myFragment) {
    private val logger = myFragment.logger

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading lists...")
        super.onPreExecute()
    }

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: PagerFragmentImpl, vararg params: String): ResponseList<UserList>? {
        return f.lastTwitterRequestDelegate.withProfile("getUserLists", false) {
            twitter.getUserLists(f.tabAccountUserId.value)
        }
    }

    override fun onPostExecuteWithContextFragment(ownerships: ResponseList<UserList>?, context: Context, f: PagerFragmentImpl) {
        myCloseProgressDialog()

        if (ownerships == null) {
            showCommonTwitterErrorMessageToast()
            return
        }

        // アカウント本人のリストのみ
        val screenName = f.tabAccountScreenName
        // A null account screen name skips the filtering, so every returned list is kept.
        if (screenName != null) {
            var i = 0
            // The index is not advanced after a removal, because the next list shifts into slot i.
            // For owners [me, other, other, me] this leaves [me, me]. Lists with no user are kept.
            while (i < ownerships.size) {
                val list = ownerships[i]
                val user = list.user
                if (user != null && screenName != user.screenName) {
                    ownerships.removeAt(i)
                    continue
                }
                i++
            }
        }

        // sort by id desc（新しいもの順）
        n_2.m(ownerships as MutableList<UserList>) { lhs, rhs -> rhs.compareTo(lhs) }

        // 所有リスト保持
        f.mLastLoadedList = ArrayList(ownerships.size)
        f.mLastLoadedList!!.addAll(ownerships)

        // 次の処理へ（現在表示中のユーザーが含まれているか調べる）
        logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
        if (f.isFragmentAlive()) {
            UserListOwnershipsLoadTask(f, mTargetUser).parallelExecute()
        } else {
            logger.ww("fragment dead")
        }
    }
}
