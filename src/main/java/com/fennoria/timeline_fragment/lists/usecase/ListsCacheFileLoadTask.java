/*
 * Fills a lists tab from its on-disk cache before any network request. The background method waits
 * through the fragment's tab-load delay, reads the cached JSON array and turns each element into a
 * UserList. The post-execute method either prepends those lists to the fragment and refreshes the
 * adapter or, on a null result, schedules a network refresh. The cache file's modification time
 * becomes the fragment's last-loaded time.
 */
package com.fennoria.timeline_fragment.lists.usecase;

import android.content.Context;
import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment.lists.ListsTimelineFragment;
import com.fennoria.timeline_fragment.util.MyTwitterAsyncTaskFragment;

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
    /**
     * Pane whose cache filename selects the file to read; when it is null the task returns at
     * once.
     */
    public final PaneInfo mPaneInfo;

    public ListsCacheFileLoadTask(ListsTimelineFragment listsTimelineFragment,
                           PaneInfo paneInfo) {
        super(listsTimelineFragment);
        mPaneInfo = paneInfo;
    }

    @Override
    public List<UserList> doInBackgroundFragment(ListsTimelineFragment f, String... sNames) {

        if (mPaneInfo == null) {
            return null;
        }

        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        if (fennoRiaActivity == null) {
            return null;
        }

        String taskName = this.getClass().getSimpleName();
        // delayForTabLoad returning false means the tab came to the front or was destroyed while
        // waiting, so the cache is not read.
        boolean tabAlreadyActiveOrDestroyed = !f.delayForTabLoad(taskName);
        if (tabAlreadyActiveOrDestroyed) {
            // タブが最前面になっているか、破棄済み
            return null;
        }

        String cacheFileName = mPaneInfo.getCacheFilename();
        if (cacheFileName == null) {
            return null;
        }

        // キャッシュからのページ追加
        String oldJSON = f.loadTabAccountCacheFile(cacheFileName);
        if (oldJSON == null) {
            // キャッシュファイルがなければ何もしない
            return null;
        }

        // lastLoadedTime
        File cacheFile = f.getTabAccountCacheFile(cacheFileName);
        // Uses the file's modification time, so the last-loaded time reflects when the data was
        // saved, not when it was read back.
        f.setMLastLoadedTime(cacheFile.lastModified());
        MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (ListsCacheFileLoadTask)");

        ArrayList<UserList> userListList = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(oldJSON);
            long start = System.currentTimeMillis();
            int length = arr.length();
            for (int i = 0; i < length; ++i) {
                String jsonstr = arr.getString(i);
                // An element that fails to parse as a UserList is logged and skipped; the others
                // still load.
                try {
                    UserList statusList = TwitterObjectFactory.createUserList(jsonstr);
                    userListList.add(statusList);
                } catch (TwitterException e) {
                    MyLog.e(e);
                }
            }
            MyLog.dWithElapsedTime("ListsCacheFileLoadTask, TwitterObjectFactory: {elapsed}ms [" + length + "items]", start);
        } catch (JSONException e) {
            MyLog.e(e);
            return null;
        }

        return userListList;
    }

    @Override
    public void onPostExecuteWithContextFragment(List<? extends UserList> statusList, Context context, ListsTimelineFragment f) {

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // Seconds since the cache file was written; used only for the log.
        long elapsed = (System.currentTimeMillis() - f.getMLastLoadedTime()) / 1000;
        if (statusList != null) {
            MyLog.d("ListsCacheFileLoadTask: elapsed[" + elapsed + "sec]");
        }

        // Every early null from the background step ends here, so a missing pane, activity, cache
        // name or cache file, a failed delay check, or unreadable JSON all start a network load.
        if (statusList == null) {
            // リストが未ダウンロードの場合は自動ロードする
            MyLog.d("ListsCacheFileLoadTask: done : キャッシュファイルがないので自動ロードする");
            Handler handler = f.getMHandler();
            // Posted 100 ms later on the fragment's handler; the refresh indicator is turned on
            // before onRefresh begins the load.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    f.setSwipeRefreshLayoutRefreshing(true);
                    f.onRefresh();
                }
            }, 100L);
            return;
        }

        {
            // キャッシュがある場合

            f.addNewUserListDataToList(statusList, 0);

            // The cached lists have just been prepended at position 0; an empty cached array also
            // comes this way, adding nothing but still redrawing and reporting the page as loaded.
            RecyclerView.Adapter mAdapter = f.getMAdapter();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
            if (fennoRiaActivity != null) {
                fennoRiaActivity.onFennoRiaPageLoaded();
            }
        }
    }
}
