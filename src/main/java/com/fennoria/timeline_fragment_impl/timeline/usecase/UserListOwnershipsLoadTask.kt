/*
 * Collects the ids of every list the target user belongs to by following getUserListMemberships
 * cursors until the cursor is no longer positive. On the UI thread it then stores those ids on the
 * pager fragment and opens the menu for choosing a list to add the user to. A progress dialog is
 * shown in onPreExecute and closed first thing in onPostExecuteWithContextFragment, and a null
 * result shows the generic error toast instead.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import jp.quasatro.util.MyLog
import twitter4j.Twitter
import twitter4j.User

class UserListOwnershipsLoadTask(
    myFragment: PagerFragmentImpl,
    private val mTargetUser: User
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, LongArray, PagerFragmentImpl>(myFragment) {
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: PagerFragmentImpl,
        vararg params: String
    ): LongArray {
        val listIdArrayList = ArrayList<Long>()
        // A cursor of -1 requests the first page; the API returns 0 once no further pages remain,
        // which ends the loop.
        var cursor: Long = -1
        while (true) {
            MyLog.ii("getUserListMemberships[" + mTargetUser.screenName + "] cursor[" + cursor + "]")
            val lists = f.lastTwitterRequestDelegate.withProfile("getUserListMemberships", normalProfile = false) {
                twitter.getUserListMemberships(mTargetUser.id, cursor, true)
            }
            for (list in lists) {
                listIdArrayList.add(list.id)
            }
            cursor = lists.nextCursor
            MyLog.ii(" getUserListMemberships, updated cursor[$cursor]")
            if (cursor > 0) {
                continue
            }

            // リストにして返す
            val listIds = LongArray(listIdArrayList.size)
            for (i in listIdArrayList.indices) {
                listIds[i] = listIdArrayList[i]
            }
            return listIds
        }
    }

    override fun onPostExecuteWithContextFragment(listIds: LongArray?, context: Context, f: PagerFragmentImpl) {
        myCloseProgressDialog()

        if (listIds == null) {
            // 失敗
            showCommonTwitterErrorMessageToast()
            return
        }

        // 結果を反映して表示
        f.setLastLoadedMembershipsOf(mTargetUser.id, listIds)

        val useCase = ListUseCase(f)
        useCase.showListSelectAndAddUserMenu(mTargetUser)
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading ownerships...")
        super.onPreExecute()
    }
}
