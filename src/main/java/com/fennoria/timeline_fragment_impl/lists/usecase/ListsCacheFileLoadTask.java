/*
 * Restores a lists pane from its cache file. The background step reads the cached text, parses it
 * as a JSON array of strings and turns each string into a twitter4j UserList. The UI step then
 * either adds the parsed lists to the fragment's adapter or, when nothing was loaded, schedules a
 * refresh. The fragment supplies access to the cache file and stores the last-loaded time read
 * later in onPostExecute. A null result is the one signal for "no usable cache", covering a
 * finished fragment, a load that is still pending, a missing filename, an unreadable file and
 * malformed JSON.
 */
package com.fennoria.timeline_fragment_impl.lists.usecase;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment_impl.lists.ListsTimelineFragment;
import com.fennoria.timeline_fragment_impl.util.MyTwitterAsyncTaskFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.UserList;

public final class ListsCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, List<? extends UserList>, ListsTimelineFragment> {

    public final PaneInfo mPaneInfo;

    public ListsCacheFileLoadTask(ListsTimelineFragment listsTimelineFragment, PaneInfo mPaneInfo) {
        super(listsTimelineFragment);
        this.mPaneInfo = mPaneInfo;
    }

    @Override
    public List<UserList> doInBackgroundFragment(
            ListsTimelineFragment f, String... params) {
        // 既に終了しているなら何もしない
        if (mPaneInfo == null || f.getFennoRiaActivity() == null) {
            return null;
        }

        // ListsCacheFileLoadTask が同時に重複実行しないようにする
        String simpleName = this.getClass().getSimpleName();
        //noinspection SimplifiableIfStatement
        if (!f.delayForTabLoad(simpleName)) {
            // 前の処理が残っているなら、少し待ってからに再実行に任せる。
            return null;
        }

        // A pane without a cache filename has nothing to load, so it falls through to the
        // automatic refresh in onPostExecute.
        String cacheFilename = mPaneInfo.getCacheFilename();
        if (cacheFilename == null) {
            return null;
        }

        String loadedContent = f.loadTabAccountCacheFile(cacheFilename);
        if (loadedContent != null) {
            // キャッシュファイルをロードできたら、最終ロード時刻を更新する。この時刻は自動更新の抑止には使わないが、
            // 復帰時に必ず自動更新処理が呼ばれしまうので、その時の判定に使う。
            File cacheFile = f.getTabAccountCacheFile(cacheFilename);
            // Uses the file's modification time rather than the current time, so the elapsed
            // seconds logged later measure how old the cache is.
            f.setMLastLoadedTime(cacheFile.lastModified());
            MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (ListsCacheFileLoadTask)");

            List<UserList> userListList = new ArrayList<>();
            try {
                JSONArray jsonList = new JSONArray(loadedContent);
                final long startTime = System.currentTimeMillis();
                final int statusListSize = jsonList.length();
                // An entry that TwitterObjectFactory cannot parse is logged and skipped, so a
                // 10-entry array with one bad entry yields 9 lists. A JSONException, for example
                // from text whose top level is not an array, abandons the whole load.
                for (int i = 0; i < statusListSize; ++i) {
                    String value = jsonList.getString(i);
                    try {
                        UserList userList = TwitterObjectFactory.createUserList(value);
                        userListList.add(userList);
                    } catch (TwitterException e) {
                        MyLog.e(e);
                    }
                }

                MyLog.dWithElapsedTime("ListsCacheFileLoadTask, TwitterObjectFactory: {elapsed}ms [" + statusListSize + "items]", startTime);

                // An empty JSON array returns an empty list rather than null, so the UI step runs
                // with no items and schedules no automatic refresh.
                return userListList;
            } catch (JSONException e) {
                MyLog.e(e);
                // クラッシュしてもリストリフレッシュは続ける
            }
        }
        return null;
    }

    @Override
    public void onPostExecuteWithContextFragment(
            List<? extends UserList> userListList,
            Context context,
            ListsTimelineFragment f) {
        //noinspection StatementWithEmptyBody
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // do nothing
        } else {
            // past_sec is only logged. For a cache file written 90,000 ms before this point, it
            // comes out as 90.
            long last_loaded_time = f.getMLastLoadedTime();
            long cur_time_millisec = System.currentTimeMillis();
            long past_sec = (cur_time_millisec - last_loaded_time) / 1000;
            if (userListList != null) {
                MyLog.d("ListsCacheFileLoadTask: elapsed[" + past_sec + "sec]");
            }

            if (userListList == null) {
                // 初回起動時など、キャッシュファイルが無い場合は自動リロードする
                MyLog.d("ListsCacheFileLoadTask: done : キャッシュファイルがないので自動ロードする");

                // 自動リフレッシュ
                f.getMHandler().postDelayed(() -> {
                    f.setSwipeRefreshLayoutRefreshing(true);
                    f.onRefresh();
                }, 100);
            } else {
                // UI更新
                f.addNewUserListDataToList(userListList, 0);

                RecyclerView.Adapter adapter = f.getMAdapter();
                if(adapter!=null)adapter.notifyDataSetChanged();

                FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
                if(fennoRiaActivity != null)fennoRiaActivity.onFennoRiaPageLoaded();
            }
        }
    }
}
