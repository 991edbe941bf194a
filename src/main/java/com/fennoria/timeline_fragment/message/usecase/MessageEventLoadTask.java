/*
 * Loads one page of direct-message events on a background thread, looks up each sender and
 * recipient, and saves records and raw JSON. It then, on the UI thread, feeds the page into the
 * fragment's list and user map. doInBackgroundWithInstanceFragment returns a DMEventsWithUsers, or
 * null on any failure or cancellation. onPostExecuteWithContextFragment treats null as a failure
 * but still clears the refresh state and hands null data to the reflector. mPaging is read in both
 * phases: its cursor chooses between the newest page and a continuation, and a null cursor also
 * marks the load that may record the top event id.
 */
package com.fennoria.timeline_fragment.message.usecase;

import android.content.Context;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.domain.DMPager;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.TabKey;
import com.fennoria.timeline_fragment.message.MessageEventTimelineFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.DirectMessageList;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class MessageEventLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, MessageEventLoadTask.DMEventsWithUsers, MessageEventTimelineFragment> {
    public final DMPager mPaging;

    /**
     * Pairs a fetched page with the users looked up for it; userList is null when the page had no
     * events or the lookup returned null, so readers must check it.
     */
    public static final class DMEventsWithUsers {
        public final DirectMessageList dmList;
        public final ResponseList<User> userList;

        public DMEventsWithUsers(DirectMessageList dmList, ResponseList<User> userList) {
            this.dmList = dmList;
            this.userList = userList;
        }

        public final DirectMessageList getDmList() {
            return dmList;
        }

        public final ResponseList<User> getUserList() {
            return userList;
        }
    }

    public MessageEventLoadTask(MessageEventTimelineFragment fragment, DMPager mPaging) {
        super(fragment);

        this.mPaging = mPaging;
    }

    @Override
    public DMEventsWithUsers doInBackgroundWithInstanceFragment(Twitter twitter, MessageEventTimelineFragment f, Void... params) {
        try {
            // Reports an analytics event whose path ends with the pane type.
            f.getFirebaseAnalytics().selectContent("/twitter/" + f.getPaneType());

            // 前準備
            long beforeRequestedTime = System.currentTimeMillis();

            // タイムライン取得
            DirectMessageList dmList = null;
            // Only the DM_EVENT pane sends a request; for any other pane dmList stays null and the
            // method returns null just below.
            if (f.getPaneType() == PaneType.DM_EVENT) {
                MyLog.dd("start get dm(events)");
                // A null cursor asks for the newest page; otherwise the cursor continues from
                // where an earlier page ended.
                if (mPaging.getCursor() == null) {
                    dmList = twitter.getDirectMessages(mPaging.getCount());
                } else {
                    dmList = twitter.getDirectMessages(mPaging.getCount(), mPaging.getCursor());
                }
                f.setLastTwitterRequestProfile("getDirectMessages", beforeRequestedTime);
            }

            if (dmList == null) {
                // 処理なし
                MyLog.ww("result is null");
                return null;
            }

            // Checked after the network call, so a job cancelled while the request was in flight
            // saves nothing and yields null.
            if (!f.isCurrentJobRunning()) {
                MyLog.i("task canceled");
                return null;
            }

            // The JSON list is built in dmList's iteration order, so entry i is the raw JSON of
            // event i.
            ArrayList<String> dmJsonList = MessageEventUtil.INSTANCE.gatherDMEventJsonList(dmList);

            // user lookup
            LinkedHashSet<Long> targetIds = new LinkedHashSet<>();
            for (DirectMessage dm : dmList) {
                //noinspection deprecation
                targetIds.add(dm.getSenderId());
                //noinspection deprecation
                targetIds.add(dm.getRecipientId());
            }
            ResponseList<User> userList = null;
            if (!targetIds.isEmpty()) {
                MyLog.dd("start get users, target user ids[" + targetIds.toString() + "]");
                // lookupUsers takes a primitive id array
                long[] ids = new long[targetIds.size()];
                int index = 0;
                for (Long id : targetIds) {
                    ids[index++] = id;
                }
                // All participants are fetched in a single lookupUsers call rather than one call
                // per user.
                userList = twitter.lookupUsers(ids);
                f.setLastTwitterRequestProfile("lookupUsers", beforeRequestedTime);
                if (userList != null) {
                    for (User user : userList) {
                        MyLog.dd("user:@" + user.getScreenName() + " (" + user.getId() + ")");
                    }
                }
            }

            // A null userList gives an empty JSON list, so saving never receives null here.
            ArrayList<String> userJsonList = MessageEventUtil.INSTANCE.gatherUserJsonList(userList);

            // データベースに保存
            if (!dmList.isEmpty()) {
                long tabId = f.getTabIdOrCreate();
                TabKey tabKey = f.getPaneInfo().getTabKey();
                MessageEventUtil.INSTANCE.saveToDatabase(f, tabKey, tabId, dmList, dmJsonList, userList, userJsonList);
            }

            // RateLimitを退避しておく
            f.setLastRateLimitStatus(dmList.getRateLimitStatus());
            return new DMEventsWithUsers(dmList, userList);
        } catch (TwitterException e) {
            // On failure the rate limit is taken from the exception, and the checked
            // TwitterException then propagates out of this method unchecked.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw rethrow(e);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(DMEventsWithUsers result, Context context, MessageEventTimelineFragment f) {
        // If the fragment is gone or the account changed since the task started, nothing is
        // updated.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // 自タスクの参照が残っているので消す
        if (!f.unsetCurrentTask(this)) return;

        // 読み込み成功時刻を更新
        if (result != null) {
            // Only a successful load moves the last-loaded time; a failure keeps the earlier
            // value.
            f.setMLastLoadedTime(System.currentTimeMillis());
            MyLog.d(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "] (MessageLoadTask)");
        }

        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        // In the background the loaded time is already set and the task already unset, but no
        // toast, list or user-map update happens.
        if (fennoRiaActivity == null || !fennoRiaActivity.getMIsForeground()) {
            MyLog.w("バックグラウンドなので終了する");
            return;
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        }

        // The refresh indicator is cleared on both success and failure; on failure the reflector
        // below then gets a null list and a null next cursor.
        f.setSwipeRefreshLayoutRefreshing(false);

        // タブに展開
        new NewDataReflectorForMessage(f).reflectNewDataToList(
                (result != null) ? result.getDmList() : null,
                mPaging,
                (result != null) ? result.getDmList().getNextCursor() : null
        );

        // Each looked-up user is stored in the fragment's user map under its id.
        if (result != null && result.getUserList() != null) {
            // /twitter/user_lookup で取得したユーザー情報をUserMapに保存
            Iterable<User> userList = result.getUserList();
            for(User user : userList) {
                f.putUserMap(user.getId(), user);
            }
        }

        fennoRiaActivity.onFennoRiaPageLoaded();

        // update top record id
        if (f.getPaneType() == PaneType.DM_EVENT
                && mPaging.getCursor() == null
                && result != null
                &&result.getDmList().size() >= 1) {
            // Only a first-page load (null cursor) with at least one event records the id of its
            // first event; continuation pages never change the top id.
            fennoRiaActivity.setDMTopDataId(result.getDmList().get(0).getId());
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts this without
        // a throws clause. Because of erasure the cast does nothing at run time, and the original
        // exception is thrown unchanged. The RuntimeException return type lets callers write throw
        // rethrow(e), so the compiler sees the branch end.
        throw (T) thrown;
    }
}
