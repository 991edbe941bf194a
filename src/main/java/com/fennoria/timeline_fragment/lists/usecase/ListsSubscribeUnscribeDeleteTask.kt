/*
 * Performs one user-list action (delete, unsubscribe or subscribe) for a given UserList on a
 * ListsTimelineFragment. The background step chooses the Twitter call from the MenuAction and logs
 * analytics and the request profile. After execution, if this task is still current, it shows a
 * toast for the action. For delete or unsubscribe, it also removes that list's row from the
 * fragment's mStatusList and refreshes the adapter.
 */
package com.fennoria.timeline_fragment.lists.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.domain.MenuAction
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.lists.ListsTimelineFragment
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.UserList

class ListsSubscribeUnscribeDeleteTask(fragment: ListsTimelineFragment, val list: UserList, private val action: MenuAction) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, UserList, ListsTimelineFragment>(fragment) {
    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ListsTimelineFragment, vararg params: String): UserList? {

        val start = System.currentTimeMillis()
        // Any MenuAction other than these three returns null, which is reported as a failed access
        // afterwards.
        when (action) {
            MenuAction.Delete -> {
                f.firebaseAnalytics.selectContent("/twitter/DestroyUserList")
                val ret = twitter.destroyUserList(list.id)
                f.setLastTwitterRequestProfile("destroyUserList", start)
                return ret
            }
            MenuAction.Unscribe -> {
                f.firebaseAnalytics.selectContent("/twitter/UnscribeUserList")
                val ret = twitter.destroyUserListSubscription(list.id)
                f.setLastTwitterRequestProfile("destroyUserListSubscription", start)
                return ret
            }
            MenuAction.Subscribe -> {
                f.firebaseAnalytics.selectContent("/twitter/SubscribeUserList")
                val ret = twitter.createUserListSubscription(list.id)
                f.setLastTwitterRequestProfile("createUserListSubscription", start)
                return ret
            }
            else -> return null
        }
    }

    override fun onPostExecuteWithContextFragment(result: UserList?, context: Context, f: ListsTimelineFragment) {
        // Both guards must pass; a dead fragment, a changed user or a replaced task ends here
        // without a toast.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return
        if (!f.unsetCurrentTask(this)) return

        // アクセス失敗
        if (result == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            // 以下のどれかを出す
            // - リストを削除しました
            // - リストの購読を解除しました
            // - リストを登録しました
            when (action) {
                MenuAction.Delete -> Toast.makeText(f.activity, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                MenuAction.Unscribe -> Toast.makeText(f.activity, R.string.unscribed_list, Toast.LENGTH_SHORT).show()
                MenuAction.Subscribe -> Toast.makeText(f.activity, R.string.subscribed_list, Toast.LENGTH_SHORT).show()
                else -> {
                }
            }

            // Subscribing keeps the row in place; only delete and unsubscribe take the list out of
            // the view.
            if (action != MenuAction.Subscribe) {
                // リスト一覧から指定のリストを削除して更新
                val max = f.mStatusList.size
                // The scan matches on the id returned by the server and removes only the first
                // match. The break is required because removeAt shifts later items down while max
                // stays at the old size, so indexing further could run past the end.
                for (i in 0 until max) {
                    val item = f.mStatusList[i]
                    // Rows of other types are skipped before the cast, so only LIST rows are
                    // treated as UserlistListData.
                    if (item.type == ListData.Type.LIST) {
                        val listItem = item as UserlistListData
                        val listData = listItem.list
                        if (listData.id == result.id) {
                            f.mStatusList.removeAt(i)
                            break
                        }
                    }
                }

                f.mAdapter?.notifyDataSetChanged()
            }
        }

        val fennoRiaActivity = f.fennoRiaActivity
        // The page-loaded callback fires on both success and failure, as long as the guards above
        // passed.
        fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
