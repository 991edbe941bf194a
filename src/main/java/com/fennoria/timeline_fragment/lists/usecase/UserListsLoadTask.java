/*
 * Downloads the lists a user owns or subscribes to for a lists tab, caches them and replaces the
 * tab's contents. The background method picks the API call from the pane type and passes the
 * response through handleUserListsLoadingResult. That method drops missing or stale results,
 * writes the raw JSON to the pane's cache file and records the rate limit. The post-execute method
 * clears the fragment's list and loaded-ID set and then hands it the new result. The cache written
 * here is what ListsCacheFileLoadTask reads under a pane's cache filename.
 */
package com.fennoria.timeline_fragment.lists.usecase;

import android.content.Context;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.domain.PaneInfo;
import com.fennoria.timeline_fragment.lists.ListsTimelineFragment;

import jp.quasatro.util.MyLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.UserList;

public final class UserListsLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>, ListsTimelineFragment> {

    public UserListsLoadTask(ListsTimelineFragment fragment) {
        super(fragment);
    }

    @Override
    public ResponseList<UserList> doInBackgroundWithInstanceFragment(Twitter twitter, ListsTimelineFragment f, String... params) {
        try {
            f.getFirebaseAnalytics().selectContent("/twitter/" + f.getPaneType());

            // リスト取得
            PaneInfo paneInfo = f.getPaneInfo();

            String screenName = paneInfo.getParam("SCREEN_NAME");
            // Without a SCREEN_NAME parameter, the authenticated account's own screen name is
            // used.
            if (screenName == null) {
                screenName = twitter.getScreenName();
            }

            long lastTwitterRequest = System.currentTimeMillis();
            switch (paneInfo.getType()) {
                case LISTS -> {
                    MyLog.d("getUserLists[" + screenName + "]");
                    ResponseList<UserList> result = twitter.getUserLists(screenName);
                    f.setLastTwitterRequestProfile("getUserLists", lastTwitterRequest);
                    return handleUserListsLoadingResult(result, f, paneInfo);
                }
                case LISTS_SUBSCRIPTIONS -> {
                    MyLog.d("getUserListSubscriptions[" + screenName + "]");
                    // -1 is the API's starting cursor, so only the first page of subscriptions is
                    // requested.
                    ResponseList<UserList> result = twitter.getUserListSubscriptions(screenName, -1L);
                    f.setLastTwitterRequestProfile("getUserListSubscriptions", lastTwitterRequest);
                    return handleUserListsLoadingResult(result, f, paneInfo);
                }
            }
            // Pane types other than the two list types reach here and produce a null result.
            return handleUserListsLoadingResult(null, f, paneInfo);
        } catch (TwitterException e) {
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw sneakyThrow(e);
        }
    }

    /**
     * Shared tail for both list calls. It returns null for a missing result or a stopped job;
     * otherwise it returns the same result after caching it.
     */
    private ResponseList<UserList> handleUserListsLoadingResult(
            ResponseList<UserList> result,
            ListsTimelineFragment f, PaneInfo paneInfo) {

        if (result == null) {
            MyLog.i("result is null");
            return null;
        }

        // Because this check comes first, no cache is written for a result whose job has stopped.
        if (!f.isCurrentJobRunning()) {
            MyLog.i("task canceled");
            return null;
        }

        String cacheFileName = paneInfo.getCacheFilename();
        if (cacheFileName != null) {
            MyLog.d("UserListsLoadTask save: 保存 result[" + result.size() + "]");
            // Saves the raw response JSON; nothing is written when the pane has no cache filename.
            String json = TwitterObjectFactory.getRawJSON(result);
            f.dumpTabAccountCacheFile(mContextRef.get(), cacheFileName, json);
        }

        f.setLastRateLimitStatus(result.getRateLimitStatus());

        return result;
    }

    @Override
    public void onPostExecuteWithContextFragment(ResponseList<UserList> result, Context context, ListsTimelineFragment f) {
        MyLog.d("UserListsLoadTask.onPostExecute");

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        // Stops unless this task is still the fragment's current one.
        if( !f.unsetCurrentTask(this) ) {
            return;
        }

        if (result != null) {
            f.setMLastLoadedTime(System.currentTimeMillis());
            MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (FriendLoadTask)");
        }

        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();

        // Activityがすでに終わってる場合はそのまま終了する
        boolean isForeground = false;
        if (fennoRiaActivity != null) {
            isForeground = fennoRiaActivity.getMIsForeground();
        }
        if (!isForeground) {
            MyLog.w("バックグラウンドなので終了する");
            return;
        }

        // Null covers failed requests and unsupported pane types alike; each shows the same error
        // toast.
        if (result == null) {
            // 通信エラー
            showCommonTwitterErrorMessageToast();
        }

        // 自動更新を解除
        f.setSwipeRefreshLayoutRefreshing(false);

        // 全クリア
        f.getMStatusList().clear();
        // Both clears run whatever the result, and the result is passed on even when null, so
        // after a failed load the tab holds only what reflectNewUserListDataToList adds for null.
        f.getMLoadedIdSet().clear();

        // tab page clear/add items/notify
        f.reflectNewUserListDataToList(result);

        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
