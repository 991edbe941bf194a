/*
 * Seeds a timeline fragment for searching the tweets around one target tweet, whose id comes from
 * the pane param SEARCH_TARGET_STATUS_ID. The tweet is taken from the status cache or, failing
 * that, loaded from the database into the cache. Then the target row, marked read, and one
 * SearchAroundTweetsPagerListData carrying the tweet's time and author are appended, followed by a
 * spacer.
 */
package com.fennoria.usecase;

import com.fennoria.core.AppCache;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.SearchAroundTweetsPagerListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.Log;

import twitter4a.Status;

public class LoadInitialListForSearchAroundTweetsUseCase {
    private final TimelineFragment fragment;

    public LoadInitialListForSearchAroundTweetsUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void init() {
        long statusId = fragment.mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1);
        Status status = AppCache.sStatusCache.get(statusId);
        if (status == null) {
            // キャッシュからとれなかった場合、DBから読み込む
            status = AppCache.loadRawJsonAndSaveToCache(fragment.getActivity(), statusId);
            // If the tweet cannot be found, the method returns early, adding no rows and leaving
            // mInitialDBLoaded untouched.
            if (status == null) {
                Log.errorWithCaller("status is null");
                return;
            }
        }

        StatusListData data = new StatusListData(statusId, status);
        data.readStatus = ListData.ReadStatus.Read;           // 対象ツイートは既読にしておく

        data.setRecordId(statusId);
        fragment.mStatusList.add(data);
        fragment.mLoadedIdSet.add(statusId);

        // 前後のツイートを検索するローダーを一つ配置
        SearchAroundTweetsPagerListData pager = new SearchAroundTweetsPagerListData(statusId, status.getCreatedAt(), status.getUser().getId(), status.getUser().getScreenName());
        fragment.mStatusList.add(pager);

        fragment.addDummySpacer();
        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        }

        // Set only on the success path, after the rows are in place and the adapter, if any, has
        // been notified.
        fragment.mInitialDBLoaded = true;
    }
}
