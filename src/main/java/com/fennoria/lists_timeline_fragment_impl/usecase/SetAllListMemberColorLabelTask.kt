/*
 * Applies or clears a color label for every member of one Twitter list, page by page, and reports
 * how many users were changed. A null ColorInfo clears each member's label; otherwise only members
 * with LABEL_COLOR_NONE get the new color, so existing labels are kept. LabelColor changes are
 * saved once after paging. onPostExecuteWithContextFragment then closes the progress dialog opened
 * in onPreExecute and shows the count.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.LabelColor
import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.timeline_fragment_impl.R

import jp.quasatro.util.MyLog

import twitter4j.Twitter

class SetAllListMemberColorLabelTask(
    fragment: ListsFragment,
    private val mColorInfo: LabelColor.ColorInfo?,
    private val mListId: Long
) : MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Int?, ListsFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ListsFragment, vararg params: Void?): Int? {
        var result = 0

        // -1 requests the first page, and each later page uses the previous response's nextCursor,
        // for at most 100 pages.
        var cursor: Long = -1
        for (i in 0..99) {
            // リストのメンバー取得
            MyLog.d("リストメンバー取得, cursor[$cursor]")
            val members = twitter.getUserListMembers(mListId, cursor)
            if (mColorInfo == null) {
                // カラー設定解除
                for (user in members) {
                    with(LabelColor) {
                        removeUserColor(user.id)
                        MyLog.d(" カラーラベル解除:[" + user.name + "]")
                        // Every member on the page is counted, even one that had no label.
                        result++
                    }
                }
            } else {
                // カラー設定
                val colorId = mColorInfo.colorId
                for (user in members) {
                    with(LabelColor) {
                        if (getUserColor(user.id) == LABEL_COLOR_NONE) {
                            setUserColor(user.id, colorId)
                            MyLog.d(" カラーラベル設定:[" + user.name + "]")
                            // For example, 250 members with 20 already labeled give a result of
                            // 230.
                            result++
                        } else {
                            MyLog.d(" 既に設定済みなので設定しない:[" + user.name + "]")
                        }
                    }
                }
            }

            // 次ページへ
            cursor = members.nextCursor
            // A cursor of -1 or 0 means there is no further page; an empty page also ends the
            // loop.
            if (cursor == -1L || cursor == 0L) {
                // 「次ページは無い」という判断
                break
            }
            if (members.size == 0) {
                break
            }
        }

        // Saved once after all pages, so in-memory label changes reach storage only if the loop
        // completes without throwing.
        LabelColor.saveUsers(mContextRef.get()!!)

        return result
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }

    override fun onPostExecuteWithContextFragment(integer: Int?, context: Context, f: ListsFragment) {
        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        if (integer == null || integer == -1) {
            showCommonTwitterErrorMessageToast()
        } else {
            // 処理結果件数
            val message = f.getString(R.string.set_color_labels_done, "" + integer)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

            // 再描画
            f.notifyListDataChanged()
        }

        // 未読数を再取得
        f.mainActivityViewModel.unreadCountUpdated.call()

        super.onPostExecute(integer)
    }
}
