/*
 * Applies one colour label to every member of a list, or clears the members' labels when the
 * colour is null, paging through members with a cursor in the background. In set mode, users who
 * already have a colour are skipped. Labels are saved once after paging, and the number of users
 * changed is returned. onPreExecute opens a progress dialog, and the post step closes it before
 * anything else. The post step then shows the count in a toast and refreshes the adapter.
 */
package com.fennoria.timeline_fragment_impl.lists.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.LabelColor
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.lists.ListsTimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.Twitter

class SetAllListMemberColorLabelTask(
    fragment: ListsTimelineFragment,
    private val mColorInfo: LabelColor.ColorInfo?,
    private val mListId: Long
) : MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Int, ListsTimelineFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: ListsTimelineFragment,
        vararg params: Void
    ): Int? {
        var count = 0

        // A cursor of -1 requests the first page of members.
        var cursor: Long = -1
        // At most 100 pages are fetched; paging stops sooner when the next cursor is -1 or 0 or a
        // page comes back empty.
        for (counter in 0..99) {
            MyLog.d("リストメンバー取得, cursor[$cursor]")
            val response = twitter.getUserListMembers(mListId, cursor)!!
            if (mColorInfo == null) {
                // カラーラベルの解除
                for (user in response) {
                    LabelColor.removeUserColor(user.id)
                    count++
                    MyLog.d(" カラーラベル解除:[" + user.name + "]")
                }
            } else {
                // 既に色設定のあるユーザを除いてカラーラベル設定を行う
                val targetColorId = mColorInfo.colorId
                for (user in response) {
                    val current = LabelColor.getUserColor(user.id)
                    // Example: with 3 members, one of whom is already labelled, only the other 2
                    // get targetColorId, and count ends at 2.
                    if (current == LabelColor.LABEL_COLOR_NONE) {
                        LabelColor.setUserColor(user.id, targetColorId)
                        count++
                        MyLog.d(" カラーラベル設定:[" + user.name + "]")
                    } else {
                        MyLog.d(" 既に設定済みなので設定しない:[" + user.name + "]")
                    }
                }
            }

            cursor = response.nextCursor
            if (cursor == -1L || cursor == 0L) {
                break
            }
            if (response.size == 0) {
                break
            }
        }

        // Labels are persisted once, after all pages; if getUserListMembers throws partway, this
        // save is not reached.
        LabelColor.saveUsers(mContextRef.get()!!)
        return count
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }

    override fun onPostExecuteWithContextFragment(integer: Int?, context: Context, f: ListsTimelineFragment) {
        // The dialog is closed before the liveness check so it is not left open when the fragment
        // is gone.
        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // A null or -1 result shows the common error toast; otherwise the count, e.g. 12, is
        // formatted as a string into the done message.
        if (integer == null || integer == -1) {
            showCommonTwitterErrorMessageToast()
        } else {
            Toast.makeText(
                context,
                f.getString(R.string.set_color_labels_done,
                    "" + integer
                ),
                Toast.LENGTH_SHORT
            ).show()

            // リスト側への反映
            f.mAdapter?.notifyDataSetChanged()
        }

        // ページロード完了処理
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
        super.onPostExecute(integer)
    }
}
