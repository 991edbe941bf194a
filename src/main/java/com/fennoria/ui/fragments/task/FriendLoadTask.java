/*
 * Loads one page of users into a FriendTimelineFragment: list members, list subscribers, follows,
 * followers or blocks, depending on the pane type. The background step picks the matching API call
 * with the cursor given at construction, records the call and its rate limit on the fragment, and
 * returns null when nothing came back or the fragment no longer runs this job. The post-execute
 * step ignores results from a stale task and applies the page to the list together with the
 * cursor. For the signed-in account's own follow or follower pages it also saves the users to the
 * database through SaveFriendsToDatabaseTask.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.FriendTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.a.Logger;

import twitter4a.PagedUserList;
import twitter4a.Twitter;
import twitter4a.TwitterException;
import twitter4a.User;

// フレンド一覧画面のロードタスク
public class FriendLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, PagedUserList<User>, FriendTimelineFragment> {

    /**
     * Paging cursor sent with every request and passed back to reflectNewUserDataToList, so the
     * fragment knows which page the users belong to.
     */
    final long mCursor;

    public FriendLoadTask(FriendTimelineFragment fragment, long cursor) {
        super(fragment);

        mCursor = cursor;
    }

    // バックグラウンド処理
    @Override
    protected PagedUserList<User> doInBackgroundWithInstanceFragment(Twitter twitter, FriendTimelineFragment instanceFragment, final String... args) throws TwitterException {
        try {
            PaneInfo paneInfo = instanceFragment.getPaneInfo();
            PaneType paneType = paneInfo.type;
            instanceFragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent(
                    "/twitter/" + paneType
            );
            PagedUserList<User> pagedUserList = null;
            long t = System.currentTimeMillis();
            if (paneType == PaneType.LIST_MEMBER) {
                // Long.parseLong throws NumberFormatException if LIST_ID is missing or not
                // numeric.
                long listId = Long.parseLong(paneInfo.getParam("LIST_ID"));
                // リクエスト送信
                pagedUserList = twitter.getUserListMembers(listId, mCursor);
                instanceFragment.setLastTwitterRequestProfile("getUserListMembers", t);

            } else if (paneType == PaneType.LIST_SUBSCRIBERS) {
                long listId = Long.parseLong(paneInfo.getParam("LIST_ID"));
                // リクエスト送信
                pagedUserList = twitter.getUserListSubscribers(listId, mCursor);
                instanceFragment.setLastTwitterRequestProfile("getUserListSubscribers", t);

            } else {
                String screenName = paneInfo.getParam("SCREEN_NAME");
                // A pane without SCREEN_NAME shows the tab account's own follows or followers.
                if (screenName == null) {
                    // 自分のフレンド/フォロワー
                    screenName = instanceFragment.getTabAccountScreenName();
                }
                // The configured count applies to FOLLOW and FOLLOWER. BLOCKS uses mCursor only.
                int count = TPConfig.getTweetGetCount(mContextRef.get());
                // A pane type that matches none of these cases leaves pagedUserList null, which is
                // logged and returned as null below.
                switch (paneType) {
                case FOLLOW:
                    // リクエスト送信
                    pagedUserList = twitter.getFriendsList(screenName, mCursor, count);
                    instanceFragment.setLastTwitterRequestProfile("getFriendsList", t);
                    break;
                case FOLLOWER:
                    // リクエスト送信
                    pagedUserList = twitter.getFollowersList(screenName, mCursor, count);
                    instanceFragment.setLastTwitterRequestProfile("getFollowersList", t);
                    break;
                case BLOCKS:
                    // リクエスト送信
                    pagedUserList = twitter.getBlocksList(mCursor);
                    instanceFragment.setLastTwitterRequestProfile("getBlocksList", t);
                    break;
                }
            }
            if (pagedUserList == null) {
                Logger.error("result is null");
                return null;
            }
            // キャンセルされてれば無視
            if (!instanceFragment.isCurrentJobRunning()) {
                Logger.error("task canceled");
                return null;
            }

            instanceFragment.setLastRateLimitStatus(pagedUserList.getRateLimitStatus());

            return pagedUserList;
        } catch (TwitterException e) {
            // The rate limit carried by the failure is still recorded before the exception is
            // rethrown to the base class.
            instanceFragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(PagedUserList<User> pagedUserList, Context context, FriendTimelineFragment instanceFragment) {
        if (instanceFragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        // unsetCurrentTask returns false when a different task is registered as current, so only
        // the latest request updates the list.
        if (!instanceFragment.unsetCurrentTask(this)) {
            // 呼び出し元ではないタスクが残っていれば何もしない
            return;
        }

        // ロード完了時刻更新（ロードに成功したときだけ更新する。失敗したときには更新しない）
        if (pagedUserList != null) {
            // Set before the foreground check below, so a successful load updates the time even
            // when no UI is refreshed.
            instanceFragment.mLastLoadedTime = System.currentTimeMillis();
            Logger.debug(" LastLoadedTime updated[" + instanceFragment.mLastLoadedTime + "] (FriendLoadTask)");
        }

        // メイン画面
        FennoRia fennoRia = instanceFragment.getFennoRiaActivity();
        // If the main activity is missing or in the background, the UI steps and the database save
        // are all skipped.
        if (fennoRia == null || !fennoRia.mIsForeground) {
            Logger.warn("バックグラウンドなので終了する");
            return;
        }

        // On failure an error toast is shown, but the refresh indicator is still stopped and
        // reflectNewUserDataToList still receives the null page.
        if (pagedUserList == null) {
            // 取得に失敗
            showCommonTwitterErrorMessageToast();
        }

        instanceFragment.setSwipeRefreshLayoutRefreshing(false);

        // 取得したフレンド/フォロワーのリストをUIに適用する
        instanceFragment.reflectNewUserDataToList(pagedUserList, mCursor);

        fennoRia.onFennoRiaPageLoaded();

        // GA action tracking
        TPUtil.dispatchGATracker();

        // フレンド/フォロワー画面の場合は、取得結果のユーザリストをDBに登録する(自分のアカウントの場合のみ)
        {
            String screenName = instanceFragment.getPaneInfo().getParam("SCREEN_NAME");
            // Only a pane whose SCREEN_NAME equals the tab account's screen name saves; a pane
            // with no SCREEN_NAME never reaches the save.
            if (screenName != null && screenName.equals(instanceFragment.getTabAccountScreenName())) {
                // 自分のonFollow/Follower情報
                switch (instanceFragment.getPaneType()) {
                // FOLLOW falls through into FOLLOWER, so both save the page the same way; BLOCKS
                // and list panes do nothing here.
                case FOLLOW:
                    // 自分のフォロー情報
                case FOLLOWER:
                    // 自分のフォロワー情報
                    // 取得に成功した場合のみDBに登録する
                    if(pagedUserList != null) {
                        new SaveFriendsToDatabaseTask(instanceFragment.getActivity(), pagedUserList).parallelExecute();
                    }
                    break;
                }
            }
        }
    }
}
