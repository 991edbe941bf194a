/*
 * Runs one Twitter list operation in the background and then updates the owning ListsFragment. The
 * MenuAction chooses between delete, unsubscribe and subscribe. Each branch logs an analytics
 * item, wraps the API call in lastTwitterRequestDelegate.withProfile and returns the UserList from
 * that call. On completion the result is dropped if the fragment is gone, the account changed or
 * this task is no longer the fragment's current task; otherwise a toast reports success or
 * failure.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.MenuAction
import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.usecase.LastTwitterRequestDelegate

import twitter4j.Twitter
import twitter4j.UserList

class ListsSubscribeUnscribeDeleteTask(
    fragment: ListsFragment,
    private val list: UserList,
    private val action: MenuAction
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, UserList?, ListsFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: ListsFragment,
        vararg params: String
    ): UserList? {
        // Any other action yields null, which onPostExecuteWithContextFragment reports with the
        // common error toast.
        return when (action) {
            MenuAction.Delete -> {
                f.firebaseAnalytics.selectItem("/twitter/DestroyUserList", f.requireContext())
                f.lastTwitterRequestDelegate.withProfile("destroyUserList") {
                    twitter.destroyUserList(list.id)
                }
            }
            MenuAction.Unscribe -> {
                f.firebaseAnalytics.selectItem("/twitter/UnscribeUserList", f.requireContext())
                f.lastTwitterRequestDelegate.withProfile("destroyUserListSubscription") {
                    twitter.destroyUserListSubscription(list.id)
                }
            }
            MenuAction.Subscribe -> {
                f.firebaseAnalytics.selectItem("/twitter/SubscribeUserList", f.requireContext())
                f.lastTwitterRequestDelegate.withProfile("createUserListSubscription") {
                    twitter.createUserListSubscription(list.id)
                }
            }
            else -> {
                // never
                null
            }
        }
    }

    /**
     * The list parameter here is the API result and shadows the constructor's list property.
     */
    override fun onPostExecuteWithContextFragment(list: UserList?, context: Context, f: ListsFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // unsetCurrentTask must succeed before any UI change, so a superseded task shows no toast
        // and leaves the list data unchanged.
        if (!f.unsetCurrentTask(this)) {
            return
        }

        // Both failure and success fall through to the unread-count refresh at the end.
        if (list == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            // 成功メッセージ
            when (action) {
                MenuAction.Delete -> Toast.makeText(f.activity, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                MenuAction.Unscribe -> Toast.makeText(
                    f.activity,
                    R.string.unscribed_list,
                    Toast.LENGTH_SHORT
                )
                    .show()
                MenuAction.Subscribe -> Toast.makeText(
                    f.activity,
                    R.string.subscribed_list,
                    Toast.LENGTH_SHORT
                )
                    .show()
                else -> {
                }
            }

            // リスト一覧から削除
            if (this.action != MenuAction.Subscribe) {
                // Delete and Unscribe drop every LIST-type entry whose list id matches the
                // returned list; Subscribe leaves the displayed data unchanged.
                f.statusListOperator.removeListData { data -> data.type == ListData.Type.LIST && (data as UserlistListData).list.id == list.id }
                f.notifyListDataChanged()
            }
        }

        // 未読数を再取得
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
