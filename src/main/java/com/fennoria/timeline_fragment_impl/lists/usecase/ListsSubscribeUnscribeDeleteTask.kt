/*
 * Runs one list action (delete, unsubscribe or subscribe, chosen by the MenuAction passed in) as a
 * Twitter call in the background, then reports the outcome on the fragment. The background step
 * logs an analytics event, picks the call together with its profiling name, and runs it through
 * withLastTwitterRequestProfile. The post step stops early if the fragment is dead, the account
 * changed, or unsetCurrentTask rejects this task. Otherwise it shows a toast, removes the matching
 * row for delete and unsubscribe, and signals page load.
 */
package com.fennoria.timeline_fragment_impl.lists.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.MenuAction
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.lists.ListsTimelineFragment

import twitter4j.Twitter
import twitter4j.UserList

class ListsSubscribeUnscribeDeleteTask(
    fragment: ListsTimelineFragment,
    private val list: UserList,
    private val action: MenuAction
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, UserList?, ListsTimelineFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: ListsTimelineFragment,
        vararg params: String
    ): UserList? {
        // The call is kept as a lambda so it runs inside withLastTwitterRequestProfile, paired
        // with the name set in functionName.
        val call: () -> UserList?
        val functionName: String
        when (action) {
            MenuAction.Delete -> {
                f.firebaseAnalytics.selectContent("/twitter/DestroyUserList")
                functionName = "destroyUserList"
                call = { twitter.destroyUserList(list.id) }
            }
            MenuAction.Unscribe -> {
                f.firebaseAnalytics.selectContent("/twitter/UnscribeUserList")
                functionName = "destroyUserListSubscription"
                call = { twitter.destroyUserListSubscription(list.id) }
            }
            MenuAction.Subscribe -> {
                f.firebaseAnalytics.selectContent("/twitter/SubscribeUserList")
                functionName = "createUserListSubscription"
                call = { twitter.createUserListSubscription(list.id) }
            }
            else -> {
                // Any other action makes no request and returns null, which the post step shows as
                // the common error toast.
                return null
            }
        }
        return f.withLastTwitterRequestProfile(functionName) { call() }
    }

    override fun onPostExecuteWithContextFragment(list: UserList?, context: Context, f: ListsTimelineFragment) {
        // タスクの後始末
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        // Only when unsetCurrentTask(this) returns true does the result reach the UI; otherwise it
        // is dropped with no toast or list change.
        if (!f.unsetCurrentTask(this)) {
            return
        }

        if (list == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            // 成功メッセージ
            when (action) {
                MenuAction.Delete -> {
                    Toast.makeText(f.activity, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                }
                MenuAction.Unscribe -> {
                    Toast.makeText(f.activity, R.string.unscribed_list, Toast.LENGTH_SHORT).show()
                }
                MenuAction.Subscribe -> {
                    Toast.makeText(f.activity, R.string.subscribed_list, Toast.LENGTH_SHORT).show()
                }
                else -> { /*NOP*/
                }
            }

            // 対象リストの削除
            if (action != MenuAction.Subscribe) {
                // 購読リスト削除
                for (i in f.mStatusList.indices) {
                    // indices is evaluated once before the loop, so the break after removeAt is
                    // what keeps later indices from running past the shrunken list.
                    val item = f.mStatusList[i]
                    if (item.type == ListData.Type.LIST) {
                        // This cast relies on every LIST-typed row being a UserlistListData.
                        val candidate = item as UserlistListData
                        if (candidate.list.id == list.id) {
                            f.mStatusList.removeAt(i)
                            break
                        }
                    }
                }
                // Subscribe leaves the rows as they are; delete and unsubscribe remove only the
                // first row whose list id matches.
                f.mAdapter?.notifyDataSetChanged()
            }
        }
        //ページロード完了処理
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
