/*
 * Restores a lists tab from its cache file before any network load. The background step checks the
 * pane, the activity and the tab-load delay, then reads the cache file. It records the file's
 * modification time as fragment.mLastLoadedTime and parses each JSON array element with
 * TwitterObjectFactory.createUserList. The post-execute step adds the parsed lists to the fragment
 * and tells the activity the page is loaded. When nothing could be read, it instead schedules a
 * refresh 100 ms later so the tab fills itself from the API.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.a.h;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.ba;

public class ListsCacheFileLoadTask
        extends MyTwitterAsyncTaskFragment<String, Void, List<ba>, ListsTimelineFragment> {

    private final PaneInfo mPaneInfo;

    public ListsCacheFileLoadTask(ListsTimelineFragment fragment,
                                  Context context,
                                  PaneInfo paneInfo) {
        super(fragment);
        mPaneInfo = paneInfo;
    }

    @Override
    protected List<ba> doInBackgroundFragment(ListsTimelineFragment fragment, String... params) {
        // Each early return yields null, which the post-execute step treats like a missing cache
        // file and answers with an automatic reload.
        if (mPaneInfo == null) return null;
        if (fragment.getFennoRiaActivity() == null) return null;
        if (!fragment.delayForTabLoad(getClass().getSimpleName())) return null;
        String cacheFilename = mPaneInfo.getCacheFilename();
        if (cacheFilename == null) return null;

        // キャッシュファイルの更新日時をLastLoadedTimeとして記録する
        String cacheString = fragment.loadTabAccountCacheFile(cacheFilename);
        if (cacheString == null) return null;
        // The timestamp is taken only after the content was read, so an unreadable file leaves
        // mLastLoadedTime unchanged.
        fragment.mLastLoadedTime = fragment.getTabAccountCacheFile(cacheFilename).lastModified();
        h.a(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (ListsCacheFileLoadTask)");

        // Twitterオブジェクトに変換
        ArrayList<ba> lists = new ArrayList<ba>();
        try {
            JSONArray jsonArray = new JSONArray(cacheString);
            long start = System.currentTimeMillis();
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                String json = jsonArray.getString(i);
                // An element that fails to convert is skipped and its TwitterException goes to
                // h.b, so one bad entry does not drop the rest.
                try {
                    ba list = TwitterObjectFactory.createUserList(json);
                    lists.add(list);
                } catch (TwitterException e) {
                    h.b(e);
                }
            }
            h.a("ListsCacheFileLoadTask, TwitterObjectFactory: {elapsed}ms [" + count + "items]", start);
        } catch (JSONException e) {
            h.b(e);
            return null;
        }

        return lists;
    }

    @Override
    protected void onPostExecuteWithContextFragment(
            List<ba> lists,
            Context context,
            ListsTimelineFragment fragment
    ) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // Seconds since the cache file was modified, used only in the log. For example, a file
        // written 90000 ms earlier gives 90.
        long elapsed = (System.currentTimeMillis() - fragment.mLastLoadedTime) / 1000;
        if (lists != null) {
            h.a("ListsCacheFileLoadTask: elapsed[" + elapsed + "sec]");
        }

        if (lists == null) {
            h.a("ListsCacheFileLoadTask: done : キャッシュファイルがないので自動ロードする");
            // 初回ロードでファイルがない場合は自動ロード
            final ListsTimelineFragment fragmentFinal = fragment;
            // The refresh is posted through mHandler with a 100 ms delay so that it runs after
            // this callback returns. The spinner is switched on before onRefresh so the reload is
            // visible.
            fragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragmentFinal.setSwipeRefreshLayoutRefreshing(true);
                    // リロード
                    fragmentFinal.onRefresh();
                }
            }, 100);
        } else {
            fragment.addNewUserListDataToList(lists, 0);

            // The adapter may not exist yet, so the notify is guarded.
            if (fragment.mAdapter != null) {
                fragment.mAdapter.notifyDataSetChanged();
            }

            // タブ準備更新
            FennoRia activity = fragment.getFennoRiaActivity();
            if (activity != null) {
                activity.onFennoRiaPageLoaded();
            }
        }
    }
}
