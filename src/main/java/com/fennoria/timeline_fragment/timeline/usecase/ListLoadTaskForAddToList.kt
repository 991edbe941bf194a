/*
 * Loads the Twitter lists for the authenticated account and drops lists owned by another account.
 * The rest are sorted, stored in mLastLoadedList, and then UserListOwnershipsLoadTask is started
 * for the target user. The progress dialog covers only this first request. A null result shows the
 * common error toast and stops the chain.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment.MyFragmentImpl
import jp.quasatro.util.MyLog
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User
import twitter4j.UserList

// Title: Twitterリスト追加 > ユーザーのリスト一覧読み込み
internal class ListLoadTaskForAddToList(myFragment: MyFragmentImpl, val mTargetUser: User) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>, MyFragmentImpl>(myFragment) {
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: MyFragmentImpl, vararg params: String?): ResponseList<UserList> {
        val startMs = System.currentTimeMillis()
        return twitter.getUserLists(twitter.screenName).apply {
            // The profile is recorded only after getUserLists returns; if the call throws, nothing
            // is recorded.
            f.setLastTwitterRequestProfile("getUserLists", startMs, false)
        }
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading lists...")

        super.onPreExecute()
    }

    override fun onPostExecuteWithContextFragment(result: ResponseList<UserList>?, context: Context, f: MyFragmentImpl) {
        myCloseProgressDialog()

        result ?: return showCommonTwitterErrorMessageToast()

        f.tabAccountScreenName?.let { screenNameTabAccount ->
            // タブのアカウント以外が所有するリストは候補から除外する
            var i = 0
            while (i < result.size) {
                val userList = result[i]
                val listOwner = userList.user
                // A list is removed only when its owner is non-null and has a different screen
                // name, so a list with a null owner is kept. i is not advanced after a removal
                // because the next element shifts into slot i. For example, with owners [tab,
                // other, null], the filter leaves [tab, null].
                if (listOwner == null || screenNameTabAccount != listOwner.screenName) {
                    if (listOwner != null) {
                        result.removeAt(i)
                        continue
                    }
                }
                i++
            }
        }
        // The comparator swaps its arguments, giving the reverse of UserList's own compareTo
        // order.
        result.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })

        // The filtered lists are copied into a new ArrayList sized to the result.
        f.mLastLoadedList = ArrayList(result.size)
        f.mLastLoadedList!!.addAll(result)

        // 次の処理へ
        MyLog.dd("該当ユーザーが含まれているリスト一覧を取得する")
        UserListOwnershipsLoadTask(f, mTargetUser).parallelExecute()
    }
}
