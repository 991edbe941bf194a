/*
 * Walks every page of a list's members and either gives each member a color label or clears their
 * label, then saves the labels. A progress dialog is shown from pre-execute until post-execute.
 * The final member count is shown in a toast, and the adapter is refreshed so the labels appear.
 */
package com.fennoria.timeline_fragment.lists.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.LabelColor
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.lists.ListsTimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.Twitter
import twitter4j.TwitterException

class SetAllListMemberColorLabelTask(fragment: ListsTimelineFragment, private val mColorInfo: LabelColor.ColorInfo?, private val mListId: Long) : MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Int, ListsTimelineFragment>(fragment) {
    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ListsTimelineFragment, vararg params: Void): Int {
        var labeledCount = 0

        // A cursor of -1 requests the first page; the loop fetches at most 100 pages.
        var cursor = (-1).toLong()
        for (i in 0..99) {
            MyLog.d("リストメンバー取得, cursor[$cursor]")
            val user = twitter.getUserListMembers(mListId, cursor)
            // Clearing counts every fetched member, whether or not that member had a label.
            if (mColorInfo == null) {
                // 色付：解除
                user.forEach {
                    LabelColor.removeUserColor(it.id)
                    MyLog.d(" カラーラベル解除:[" + it.name + "]")
                }
                labeledCount += user.size
            } else {
                // 色付
                val color = mColorInfo.colorId
                user.forEach {
                    // Existing labels are never overwritten or counted. For example, on a page of
                    // 20 members where 5 already have a color, 15 get the new color and
                    // labeledCount grows by 15.
                    if (LabelColor.getUserColor(it.id) == LabelColor.LABEL_COLOR_NONE) {
                        // カラー設定されていないので色を設定する
                        LabelColor.setUserColor(it.id, color)
                        MyLog.d(" カラーラベル設定:[" + it.name + "]")
                        labeledCount++
                    } else {
                        // カラー設定済みなのでそのまま
                        MyLog.d(" 既に設定済みなので設定しない:[" + it.name + "]")
                    }
                }
            }
            cursor = user.nextCursor
            // 全員取れたらループを抜ける
            if (cursor == -1.toLong() || cursor == 0.toLong()) {
                break
            }
            // An empty page also stops the walk, even if the cursor would continue.
            if (user.size == 0) {
                break
            }
        }

        // DBも更新
        LabelColor.saveUsers(mContextRef.get()!!)

        return labeledCount
    }

    override fun onPostExecuteWithContextFragment(result: Int?, context: Context, f: ListsTimelineFragment) {
        // The dialog is closed before the fragment check, so it does not stay open when the
        // fragment is gone.
        myCloseProgressDialog()
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        if (result == null || result == -1) {
            showCommonTwitterErrorMessageToast()
        } else {
            // The count is passed as a string into the done message.
            val message = f.getString(R.string.set_color_labels_done, "" + result)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // カラーラベルを表示に反映する
            f.mAdapter?.notifyDataSetChanged()
        }

        val fennoRiaActivity = f.fennoRiaActivity
        fennoRiaActivity?.onFennoRiaPageLoaded()
        super.onPostExecute(result)
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }
}
