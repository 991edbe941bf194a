/*
 * Sets or clears a color label for every member of one list. The background phase walks the list's
 * member pages by cursor, starting at -1, for at most 100 pages. With no color info it removes
 * each member's color; otherwise it gives the chosen color only to members whose current color
 * reads as Color.BLACK. After the loop it saves all user colors once. The returned count is either
 * the members cleared or the members newly colored, and the UI phase shows it in a toast and
 * redraws the adapter.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.domain.LabelColor;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.MyLog;

import lombok.val;

import twitter4a.Twitter;
import twitter4a.TwitterException;

/**
 * すべてのリストメンバーのアカウント色を設定する
 */
public class SetAllListMemberColorLabelTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Integer, ListsTimelineFragment> {

    private final long mListId;
    /**
     * A null value means labels are cleared instead of set.
     */
    private final LabelColor.ColorInfo mColorInfo;

    public SetAllListMemberColorLabelTask(ListsTimelineFragment fragment, LabelColor.ColorInfo colorInfo, long listId) {
        super(fragment);
        mColorInfo = colorInfo;
        mListId = listId;
    }

    @Override
    protected Integer doInBackgroundWithInstanceFragment(Twitter twitter, ListsTimelineFragment fragment, Void... values) throws TwitterException {

        long cursor = -1;
        int count = 0;
        // Paging stops after 100 requests even if the cursor never reaches an end value.
        for (int k = 0; k < 100; ++k) {
            MyLog.d("リストメンバー取得, cursor[" + cursor + "]");
            val members = twitter.getUserListMembers(mListId, cursor);
            if (mColorInfo == null) {
                // カラー解除
                for (val member : members) {
                    LabelColor.removeUserColor(member.getId());
                    MyLog.d(" カラーラベル解除:[" + member.getName() + "]");
                }
                // Every member on the page is counted, whether or not it had a label before.
                count += members.size();

            } else {
                // カラー設定（未設定のアカウントのみ）
                val colorId = mColorInfo.colorId;
                for (val member : members) {
                    // Only members whose color reads as Color.BLACK get the new color; any other
                    // color is kept and not counted.
                    if (LabelColor.getUserColor(member.getId()) == Color.BLACK) {
                        LabelColor.setUserColor(member.getId(), colorId);

                        MyLog.d(" カラーラベル設定:[" + member.getName() + "]");
                        count++;
                    } else {
                        MyLog.d(" 既に設定済みなので設定しない:[" + member.getName() + "]");
                    }
                }
            }

            cursor = members.getNextCursor();
            // Paging ends when getNextCursor returns -1 or 0; an empty page also ends it.
            if (cursor == -1 || cursor == 0) {
                break;// 終端カーソル
            }
            if (members.size() == 0) {
                break;// 終端
            }
        }

        // setting に保存
        LabelColor.saveUsers(mContextRef.get());

        return count;
    }

    @Override
    protected void onPostExecuteWithContextFragment(Integer result, Context context, final ListsTimelineFragment fragment) {
        myCloseProgressDialog();

        do {
            if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
                break;
            }

            if (result == null || result == -1) {
                // エラー
                showCommonTwitterErrorMessageToast();

            } else {
                Toast.makeText(context, fragment.getString(R.string.set_color_labels_done, String.valueOf(result)), Toast.LENGTH_SHORT).show();

                if (fragment.mAdapter != null) {
                    fragment.mAdapter.notifyDataSetChanged();
                }
            }

            val activity = fragment.getFennoRiaActivity();
            if (activity != null) {
                activity.onFennoRiaPageLoaded();
            }

            // Reached only when the fragment check above passed.
            super.onPostExecute(result);
        } while (false);
    }

    @Override
    protected void onPreExecute() {
        // The progress dialog opens before the base setup runs; the UI phase closes it first,
        // whatever the result.
        myShowProgressDialog(mContextRef.get(), "Loading...");
        super.onPreExecute();
    }
}
