/*
 * Adds a user to, or removes a user from, a Twitter list in the background, with a progress dialog
 * spanning the whole run. The background step only calls the API when the fragment has a
 * fennoRiaActivity, and it records an analytics event per action. On success, the UI step shows a
 * toast and keeps the fragment's cached list ids for that user in step with the change. It also
 * replaces the matching entry in mLastLoadedList with the returned list.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.MenuAction
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R

import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.UserList

class CommonUserListActionTask internal constructor(
    f: PagerFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: Long,
    private val mAction: MenuAction
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, UserList, PagerFragmentImpl>(f) {

    private val logger = f.logger

    /**
     * The dialog opened here is closed at the start of onPostExecuteWithContextFragment, before
     * the current-task check, so it closes even when the result is ignored.
     */
    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")

        super.onPreExecute()
    }

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: PagerFragmentImpl, vararg params: String): UserList? {
        // Without an activity the method returns null, which later shows the error toast.
        f.fennoRiaActivity?.let {
            val firebaseAnalytics = it.firebaseAnalytics

            // Stays null for any action other than AddToList and DestroyFromList.
            var list: UserList? = null
            when (mAction) {
                MenuAction.AddToList -> {
                    firebaseAnalytics.selectItem("/twitter/CreateUserListMember", f.requireContext()) // for FirebaseAnalytics
                    logger.d("CommonUserListActionTask, AddMember: listId[$mTargetListId], userId[$mTargetUserId]")
                    list = f.lastTwitterRequestDelegate.withProfile("createUserListMember") {
                        twitter.createUserListMember(mTargetListId, mTargetUserId)
                    }
                }

                MenuAction.DestroyFromList -> {
                    firebaseAnalytics.selectItem("/twitter/DestroyUserListMember", f.requireContext()) // for FirebaseAnalytics
                    logger.d("CommonUserListActionTask, DestroyMember: listId[$mTargetListId], userId[$mTargetUserId]")
                    list = f.lastTwitterRequestDelegate.withProfile("destroyUserListMember") {
                        twitter.destroyUserListMember(mTargetListId, mTargetUserId)
                    }
                }
                else -> {
                }
            }
            return list
        }
        return null
    }

    /**
     * Appends the target list id to the cached ids only if a cache exists for the user. For
     * example, [10, 20] with listId 30 becomes [10, 20, 30]. If the id is already present, it logs
     * and leaves the cache untouched. A null cache is not created here.
     */
    private fun addLastLoadedMembershipsOf(f: PagerFragmentImpl) {
        val userId = mTargetUserId
        val listId = mTargetListId
        val lastListIds = f.getLastLoadedMembershipsOf(userId)
        if (lastListIds != null) {
            // One extra slot is reserved; the loop copies the old ids and the last slot gets
            // listId afterwards.
            val newLastListIds = LongArray(lastListIds.size + 1)
            for (i in lastListIds.indices) {
                if (lastListIds[i] == listId) {
                    logger.ww("already added")
                    return
                }
                newLastListIds[i] = lastListIds[i]
            }
            newLastListIds[newLastListIds.size - 1] = listId
            f.setLastLoadedMembershipsOf(userId, newLastListIds)
        }
    }

    /**
     * Drops the target list id from the cached ids. For example, [10, 20, 30] with listId 20
     * becomes [10, 30]. The membership check means nothing changes when there is no cache or the
     * id is absent.
     */
    private fun removeLastLoadedMembershipsOf(f: PagerFragmentImpl) {
        val userId = mTargetUserId
        val listId = mTargetListId
        val lastListIds = f.getLastLoadedMembershipsOf(userId)
        if (lastListIds != null && listId in lastListIds) {
            val newLastListIds = LongArray(lastListIds.size - 1)
            var index = 0
            for (lastListId in lastListIds) {
                // Skipping the matching id is what removes it; every other id is copied in order.
                if (lastListId == listId) {
                    logger.dd("already added, skip to remove")
                    continue
                }
                newLastListIds[index++] = lastListId
            }
            f.setLastLoadedMembershipsOf(userId, newLastListIds)
        }
    }

    override fun onPostExecuteWithContextFragment(list: UserList?, context: Context, f: PagerFragmentImpl) {
        // memberCount is read through a safe call, so a failed request logs null.
        logger.d("CommonUserListActionTask.onPostExecute: [$mAction][${list?.memberCount}]")

        myCloseProgressDialog()

        // 他の AsyncTask より先に終了していたら無視する
        if (!f.unsetCurrentTask(this)) {
            return
        }

        // Null means the activity was missing, the action was unsupported or the API returned
        // nothing.
        if (list == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            when (mAction) {
                MenuAction.AddToList -> {
                    Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
                    addLastLoadedMembershipsOf(f)
                }
                MenuAction.DestroyFromList -> {
                    Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
                    // Only removal notifies the view model, passing the user id rather than the
                    // list.
                    f.mainActivityViewModel.listMemberRemoved.call(mTargetUserId)
                    removeLastLoadedMembershipsOf(f)
                }
                else -> {
                }
            }

            // Every cached entry whose id equals the returned list's id is overwritten in place,
            // so its member count reflects the change; a null cache is skipped.
            f.mLastLoadedList?.let {
                // 対象のリストを更新する
                for (i in it.indices) {
                    val currentList = it[i]
                    if (currentList.id == list.id) {
                        it[i] = list
                    }
                }
            }
        }

        // Sent for both success and failure, once this task was confirmed as current.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
