/*
 * Copies a timeline's items into TweetSelectActivity's static list with only the tapped status
 * marked selected, records the scroll position, and opens the multi-select screen for a result.
 */
package com.fennoria.presenter;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;

import com.fennoria.core.data.ListData;
import com.fennoria.ui.TweetSelectActivity;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.AppLog;

import twitter4a.Status;

public class ShowMultiSelectActivityPresenter {
    private final TimelineFragment timelineFragment;

    public ShowMultiSelectActivityPresenter(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void showMultiSelectActivity(Status status) {
		// 複数選択用に TweetSelectActivity を開く
		TweetSelectActivity.sStatusList.clear();
		for (ListData statusInList : timelineFragment.mStatusList) {
			// Matched by id, so tapping the status with id 42 selects only the entry with id 42
			// and clears any selection left on the others.
			statusInList.selected = status.getId() == statusInList.getId(); // 選択状態を更新する
			TweetSelectActivity.sStatusList.add(statusInList);
		}

		// スクロール位置を記憶する
		int top = 0;
		LinearLayoutManager layoutManager = ((LinearLayoutManager)timelineFragment.mRecyclerView.getLayoutManager());
		final int index = layoutManager.findFirstVisibleItemPosition();
		// top stays 0 when no rows are attached; otherwise it is the first attached row's offset,
		// sent with index so the new screen can restore the same position.
		if (timelineFragment.mRecyclerView.getChildCount() > 0) {
			top = timelineFragment.mRecyclerView.getChildAt(0).getTop();
		}
		// Without an adapter the static list is already filled but no activity starts; request
		// code 109 routes the result back to this fragment.
		if(timelineFragment.mAdapter == null){
			AppLog.warn("mAdapter is null");
		}else{
			Intent intent = TweetSelectActivity.createIntent(
					timelineFragment.getActivity(),
					index,
					top,
					timelineFragment.mAdapter.renderer.getConfig().showFollowCount);
			timelineFragment.startActivityForResult(intent, 109);
		}

	}
}
