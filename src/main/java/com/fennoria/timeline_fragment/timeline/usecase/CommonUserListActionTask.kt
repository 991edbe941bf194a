/*
 * Adds a user to a Twitter list or removes them in the background, then updates the fragment's
 * cached state once the task finishes. doInBackgroundWithInstanceFragment picks the API call from
 * mAction and records its name and start time. onPostExecuteWithContextFragment shows a toast,
 * edits the cached list ids for mTargetUserId and swaps the returned UserList into
 * mLastLoadedList. A null result, returned for an unhandled action or a missing activity, shows
 * the common error toast instead.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.domain.MenuAction
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment.MyFragmentImpl
import com.fennoria.timeline_fragment.R
import jp.quasatro.util.MyLog
import twitter4j.Twitter
import twitter4j.UserList

class CommonUserListActionTask(
    myFragment: MyFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: Long,
    private val mAction: MenuAction
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, UserList?, MyFragmentImpl>(myFragment) {
    /**
     * The progress dialog appears before the base class's own pre-execute step, and
     * onPostExecuteWithContextFragment closes it.
     */
    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }

    /**
     * Leaves the cache untouched when nothing is stored for the user or the list id is already
     * there. Otherwise it copies into an array one longer and appends: [10, 20] with list 30
     * becomes [10, 20, 30].
     */
    private fun addLastLoadedMembershipsOf(f: MyFragmentImpl) {
        // add
        val lastLoadedListIdsOfUser = f.getLastLoadedMembershipsOf(mTargetUserId)
        if (lastLoadedListIdsOfUser != null) {
            val prev = LongArray(lastLoadedListIdsOfUser.size + 1)
            for (i in lastLoadedListIdsOfUser.indices) {
                if (lastLoadedListIdsOfUser[i] == mTargetListId) {
                    MyLog.ww("already added")
                    return
                }
                prev[i] = lastLoadedListIdsOfUser[i]
            }
            prev[prev.size - 1] = mTargetListId
            f.setLastLoadedMembershipsOf(mTargetUserId, prev)
        }
    }

    /**
     * Acts only when the cached ids contain the list id, building an array one shorter without it:
     * [10, 20, 30] minus 20 gives [10, 30].
     */
    private fun removeLastLoadedMembershipsOf(f: MyFragmentImpl) {
        // 削除
        val lastLoadedListIdsOfUser = f.getLastLoadedMembershipsOf(mTargetUserId)
        if (lastLoadedListIdsOfUser != null && lastLoadedListIdsOfUser.contains(mTargetListId)) {
            val new_ = LongArray(lastLoadedListIdsOfUser.size - 1)
            var i = 0
            for (id in lastLoadedListIdsOfUser) {
                if (id == mTargetListId) {
                    MyLog.dd("already added, skip to remove")
                    continue
                }
                new_[i] = id
                i++
            }
            f.setLastLoadedMembershipsOf(mTargetUserId, new_)
        }
    }

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: MyFragmentImpl, vararg params: String): UserList? {
        // Taken before the request, so the recorded time marks when the call started.
        val currentTimeMillis = System.currentTimeMillis()
        val fennoRiaActivity = f.fennoRiaActivity
        if (fennoRiaActivity != null) {
            val firebaseAnalytics = fennoRiaActivity.firebaseAnalytics
            val apiName: String
            // apiName is assigned in both handled branches. The else branch returns before it is
            // read, so nothing is recorded for other actions.
            val listAndExists: UserList? = when (mAction) {
                MenuAction.AddToList -> {
                    firebaseAnalytics.selectContent("/twitter/CreateUserListMember")
                    MyLog.d("CommonUserListActionTask, AddMember: listId[$mTargetListId], userId[$mTargetUserId]")
                    apiName = "createUserListMember"
                    twitter.createUserListMember(mTargetListId, mTargetUserId)
                }
                MenuAction.DestroyFromList -> {
                    firebaseAnalytics.selectContent("/twitter/DestroyUserListMember")
                    MyLog.d("CommonUserListActionTask, DestroyMember: listId[$mTargetListId], userId[$mTargetUserId]")
                    apiName = "destroyUserListMember"
                    twitter.destroyUserListMember(mTargetListId, mTargetUserId)
                }
                else -> {
                    return null
                }
            }
            f.setLastTwitterRequestProfile(apiName, currentTimeMillis)
            return listAndExists
        }
        return null
    }

    override fun onPostExecuteWithContextFragment(result: UserList?, context: Context, f: MyFragmentImpl) {
        MyLog.d("CommonUserListActionTask.onPostExecute: [$mAction][${result?.memberCount}]")
        myCloseProgressDialog()
        // When unsetCurrentTask returns false, the method stops here and skips the toasts, cache
        // updates and onFennoRiaPageLoaded.
        if (!f.unsetCurrentTask(this)) return

        if (result == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            when (mAction) {
                MenuAction.AddToList -> {
                    Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
                    addLastLoadedMembershipsOf(f)
                }
                MenuAction.DestroyFromList -> {
                    Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
                    f.deleteFromStatusList(mTargetUserId)
                    removeLastLoadedMembershipsOf(f)
                }
                else -> {
                }
            }

            // 同じIDのリストを結果で置き換える
            f.mLastLoadedList?.let { list ->
                for (i in list.indices) {
                    val item = list[i]
                    // Every entry with the same list id is replaced, so later reads of
                    // mLastLoadedList see the object the API returned.
                    if (item.id == result.id) {
                        list[i] = result
                    }
                }
            }
        }

        // Reached for both null and non-null results, as long as the task was still current.
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }

}
