/*
 * Loads the lists of a user, or the lists that user subscribes to, depending on the pane type, and
 * shows them in the lists fragment. The screen name comes from the pane's SCREEN_NAME parameter,
 * or from the signed-in account when that is absent. A non-null result is cached and its rate
 * limit recorded only while the fragment's current job is still running. Otherwise the result is
 * dropped as null. Once the result is back, stale or replaced tasks are ignored. In the
 * foreground, the fragment's list and loaded-ID set are cleared and rebuilt from the result.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.MyLog;

import twitter4a.ResponseList;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.UserList;

public class UserListsLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>, ListsTimelineFragment> {

	public UserListsLoadTask(ListsTimelineFragment right) {
		super(right);
	}

	@Override
	protected ResponseList<UserList> doInBackgroundWithInstanceFragment(@NonNull Twitter twitter, @NonNull ListsTimelineFragment f, @NonNull String... params) throws TwitterException {

        try {
            FennoRia activity = f.getFennoRiaActivity();
            if (activity == null) {
                return null;
            }
            activity.getFirebaseAnalytics().selectContent("/twitter/" + f.getPaneType());

            PaneInfo paneInfo = f.getPaneInfo();

            // With no SCREEN_NAME parameter, the signed-in account's own lists are loaded.
            String screenName = (String) paneInfo.getParam("SCREEN_NAME");
            if (screenName == null) {
                screenName = twitter.getScreenName(); // 画面名
            }

            // The result stays null for any pane type other than the two handled cases, which is
            // logged below and later shows the error toast.
            ResponseList<UserList> result = null;
            FragmentActivity act = f.getActivity();
            long triedMillis = System.currentTimeMillis();
            // The start time is taken before the switch, so the recorded profile reflects when the
            // request began.
            switch (paneInfo.type) {
                case LISTS:
                    MyLog.debug("getUserLists[" + screenName + "]");
                    result = twitter.getUserLists(screenName);
                    f.setLastTwitterRequestProfile("getUserLists", triedMillis);
                    break;

                case LISTS_SUBSCRIPTIONS:
                    MyLog.debug("getUserListSubscriptions[" + screenName + "]");
                    result = twitter.getUserListSubscriptions(
                            screenName,
                            0xffffffff
                    );
                    f.setLastTwitterRequestProfile("getUserListSubscriptions", triedMillis);
                    break;
            }

            if (result == null) {
                MyLog.error("result is null");
            } else if (!f.isCurrentJobRunning()) {
                MyLog.error("task canceled");
                result = null;
            } else {
                // The cache filename comes from the pane info; without one the cache write is
                // skipped, but the rate limit is still stored.
                String cacheFilename = paneInfo.getCacheFilename();
                if (cacheFilename != null) {
                    MyLog.debug("UserListsLoadTask save: 保存 result[" + result.size() + "]");
                    f.dumpTabAccountCacheFile(act, cacheFilename, TwitterObjectFactory.getRawJSON(result));
                }
                f.setLastRateLimitStatus(result.getRateLimitStatus());
            }
            return result;
        } catch (TwitterException e) {
            // リミットデータをセットしてから再スロー
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

	@Override
	protected void onPostExecuteWithContextFragment(ResponseList<UserList> result, @NonNull Context context, @NonNull ListsTimelineFragment f) {
		MyLog.debug("UserListsLoadTask.onPostExecute");
		if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;
		// If unsetCurrentTask returns false, another task has replaced this one, so its result
		// must not overwrite the list.
		if (!f.unsetCurrentTask(this)) return;
		if (result != null) {
			f.mLastLoadedTime = System.currentTimeMillis();
			MyLog.debug(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (FriendLoadTask)");
		}

		FennoRia activity = (FennoRia) f.getFennoRiaActivity();
		if (activity != null && activity.mIsForeground) {
			if (result == null) {
				showCommonTwitterErrorMessageToast();
			}

			f.setSwipeRefreshLayoutRefreshing(false);

			// リスト更新
			f.mStatusList.clear();
			f.mLoadedIdSet.clear();
			f.reflectNewUserListDataToList(result);

			activity.onFennoRiaPageLoaded();

			TPUtil.dispatchGATracker();
		} else {
			MyLog.info("バックグラウンドなので終了する");
		}
	}
}
