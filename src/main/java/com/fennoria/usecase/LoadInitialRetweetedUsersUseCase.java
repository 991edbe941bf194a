/*
 * Seeds a timeline fragment that lists who retweeted one tweet, whose id is the pane param
 * STATUS_ID. The tweet comes from the status cache or, failing that, from the database. Its row
 * and a loader row already flagged as loading are then appended with a spacer, and
 * RetweetedUsersLoadTask is posted to the fragment's handler and registered as the current task
 * when it runs.
 */
package com.fennoria.usecase;

import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.core.AppCache;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.OneStatusLoaderListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.RetweetedUsersLoadTask;

import jp.quasatro.util.Log;

import twitter4a.Status;

public class LoadInitialRetweetedUsersUseCase {
    private final TimelineFragment fragment;

    public LoadInitialRetweetedUsersUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void load() {
        // STATUS_ID must be present and a decimal long, or Long.parseLong throws.
        String statusIdStr = fragment.mPaneInfo.getParam("STATUS_ID");
        Log.debug("loadInitialRetweetedUsers [" + statusIdStr + "]");

        // status id
        final long statusId = Long.parseLong(statusIdStr);

        // ツイートデータ準備
        Status status = AppCache.sStatusCache.get(statusId);
        if (status == null) {
            // キャッシュからとれなかった場合
            //  DBから読み込む
            status = AppCache.loadRawJsonAndSaveToCache(fragment.getActivity(), statusId);
            // Unlike the search-around loader, a missing tweet here ends the screen: a failure
            // toast is shown and the activity is finished.
            if (status == null) {
                Log.errorWithCaller("status is null");
                Toast.makeText(fragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                fragment.getActivity().finish();
                return;
            }
        }

        // 対象ツイートを一つ挿入
        fragment.mStatusList.add(new StatusListData(status.getId(), status));
        fragment.mLoadedIdSet.add(status.getId());

        // ローダーを追加して自動実行
        ListData loader = new OneStatusLoaderListData(status.getId());
        // The loader row is added already flagged as loading, to match the task posted below.
        loader.pagerLoading = true;
        fragment.mStatusList.add(loader);

        fragment.addDummySpacer();
        // The task is posted with a 100 ms delay rather than run inline, so the rows and the
        // adapter notification below come before it starts.
        fragment.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RetweetedUsersLoadTask task = new RetweetedUsersLoadTask(fragment, statusId);
                task.parallelExecute();
                fragment.setCurrentTask(task);
            }
        }, 100);

        // If the adapter does not exist yet, only a warning is logged and the rows stay in
        // mStatusList.
        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        } else {
            Log.warn("loadInitialRetweetedUsers: adapter is null");
        }
    }
}
