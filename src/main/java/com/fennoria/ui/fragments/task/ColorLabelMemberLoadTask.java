/*
 * Loads one page of at most 100 users belonging to the color label chosen by the pane's COLOR_ID
 * parameter. In the background it finds the label, sorts its member ids in descending order and
 * takes the slice starting at mStartIndex. It then looks those users up and records the request
 * profile and rate limit on the fragment. After completion it checks that the fragment is alive
 * and that this task is still current, and stops if the activity is not in the foreground.
 * Otherwise it hands the result, start index, member count and page size to the fragment's list
 * update.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRia;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.LabelColor.ColorInfo;
import com.fennoria.ui.fragments.FriendTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import java.util.Arrays;
import java.util.Comparator;

import jp.quasatro.util.AppLog;

import twitter4a.ResponseList;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.User;

public class ColorLabelMemberLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String,Void,ResponseList<User>, FriendTimelineFragment> {

	/**
	 * Written in the background and read after completion; it stays 0 if the background returned
	 * before computing it.
	 */
	private int mRequestSize;
	final int mStartIndex;

	public ColorLabelMemberLoadTask(FriendTimelineFragment fragment, int startIndex) {
		super(fragment);
		mStartIndex = startIndex;
	}

	/**
	 * Linear search over all labels; a missing id, including the default -1, is logged and gives
	 * null.
	 */
	private ColorInfo getTargetColorInfo(long colorId) {
		for(ColorInfo info : LabelColor.getAllColorInfo()) {
			if(info.colorId == colorId) {
				return info;
			}
		}
		AppLog.error("color id not found[" + colorId + "]");
		return null;
	}
	
	@Override
	protected ResponseList<User> doInBackgroundWithInstanceFragment(Twitter twitter, FriendTimelineFragment friendTimelineFragment, String... params) throws TwitterException {
		
		try {
			// === カラーラベルのユーザリストを取得する ===

			friendTimelineFragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + friendTimelineFragment.getPaneType());

			long startTime = System.currentTimeMillis();

			ColorInfo targetColorInfo = null;
			{
				// ColorInfoを取得する
				//   指定色
				long colorId = friendTimelineFragment.getPaneInfo().getParamAsLong("COLOR_ID", -1L);
				targetColorInfo = getTargetColorInfo(colorId);

				if(targetColorInfo == null) {
					// 該当なし(通常ありえない)
					return null;
				}
			}

			// 対象ユーザIDの配列にする
			Long[] ids = new Long[targetColorInfo.users.size()];
			{
				int i = 0;
				for(long id : targetColorInfo.users) {
					ids[i++] = id;
				}
			}

			// 降順ソートする(大きい数が先に来るはず)
			Arrays.sort(ids, new Comparator<Long>() {
				@Override
				public int compare(Long lhs, Long rhs) {
					// 降順
					return -lhs.compareTo(rhs);
				}
			});

			// 開始位置からのデータを読み出す(最大100件)
			mRequestSize = (targetColorInfo.users.size() - mStartIndex) > 100 ? 100 : (targetColorInfo.users.size() - mStartIndex);
			long[] requestIds = new long[mRequestSize];
			for(int i=0 ; i<mRequestSize ; ++i) {
				requestIds[i] = ids[mStartIndex + i];
			}
			ResponseList<User> list = twitter.lookupUsers(requestIds);
			friendTimelineFragment.setLastTwitterRequestProfile("lookupUsers", startTime);
			
			if( list == null ) {
				AppLog.info("result is null");
				return null;
				
			} else {
				// A response that arrives after the fragment's job stopped is dropped by returning
				// null.
				if(friendTimelineFragment.isCurrentJobRunning() == false) {
					AppLog.info("task canceled");
					return null;
				}
				
				// レートリミット情報を更新する
				friendTimelineFragment.setLastRateLimitStatus(list.getRateLimitStatus());
				
				return list;
			}
		} catch (TwitterException e) {
			// The rate limit from the failure is recorded before the exception is rethrown.
			friendTimelineFragment.setLastRateLimitStatus(e.getRateLimitStatus());
			throw e;
		}
	}

	@Override
	protected void onPostExecuteWithContextFragment(ResponseList<User> list, Context context, FriendTimelineFragment friendTimelineFragment) {

		if( friendTimelineFragment.isFragmentDeadOrTwitterUserIdChanged(this) ) {
			return;
		}
		
		// 他の処理との排他処理 ////////////////////////
		if( friendTimelineFragment.unsetCurrentTask(this) ) {
			// OK
		}else{
			return;
		}

		// 最終更新時刻をとっておく
		if(list != null) {
			// ロード成功時だけセットする
			friendTimelineFragment.mLastLoadedTime = System.currentTimeMillis();
			AppLog.debug(" LastLoadedTime updated[" + friendTimelineFragment.mLastLoadedTime + "] (ColorLabelMemberLoadTask)");
		}

		FennoRia fennoRiaActivity = friendTimelineFragment.getFennoRiaActivity();

		if(fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
			// フォアグラウンド

		}else{
			// バックグラウンドなのでなにもしない
			AppLog.notice("バックグラウンドなので終了する");
			// In the background, the refresh indicator and list are left as they are.
			return;
		}

		if(list == null) {
			// After the error toast, a null list is still passed on to the list update.
			showCommonTwitterErrorMessageToast();
		}

		friendTimelineFragment.setSwipeRefreshLayoutRefreshing(false);

		// The label is looked up again because the background result does not carry it; the total
		// passed on is its current member count.
		ColorInfo targetColorInfo = getTargetColorInfo(friendTimelineFragment.getPaneInfo().getParamAsLong("COLOR_ID", -1L));
		
		if(targetColorInfo == null) {
			// 該当なし(通常ありえない)
			return;
		}
		
		// データをリストに反映する
		friendTimelineFragment.reflectNewUserDataToListForColorLabel(list, mStartIndex, targetColorInfo.users.size(), mRequestSize);

		// Tells the activity the page finished loading before the tracker dispatch.
		fennoRiaActivity.onFennoRiaPageLoaded();

		// 送信
		TPUtil.dispatchGATracker();
	}
}
