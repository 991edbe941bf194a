/*
 * Loads one page of direct-message events for the thread-list and thread panes of a
 * TimelineFragment and saves it together with the looked-up users. It then re-reads the thread
 * list of the event-DM tab from the database, so the callback gets both the fresh page and the
 * stored threads. The background phase fills a Result with the paging, messages, inserted count
 * and thread list, or returns null on failure. The UI phase clears the refresh state and passes
 * the Result, which may be null, to the callback. The callback is held weakly; if it has already
 * been collected, delivery is skipped.
 */
package com.fennoria.timeline_fragment.message.usecase;

import android.content.Context;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.db_api.model.MessageThreadTabRecord;
import com.fennoria.domain.DMPager;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.TabKeyValues;
import com.fennoria.timeline_fragment.message.MessageEventThreadLoadTaskCallback;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.DirectMessageList;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class MessageEventThreadLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, MessageEventThreadLoadTask.Result, TimelineFragment> {
    /**
     * Held weakly so the task does not keep the callback alive; it is read once, in
     * onPostExecuteWithContextFragment.
     */
    public final WeakReference<MessageEventThreadLoadTaskCallback> mCallableRef;
    public final DMPager mPaging;

    public MessageEventThreadLoadTask(TimelineFragment fragment, MessageEventThreadLoadTaskCallback callable, DMPager mPaging) {
        super(fragment);

        this.mPaging = mPaging;
        mCallableRef = new WeakReference<>(callable);
    }

    /**
     * Non-static inner class, so each Result refers to its task. insertedMessageCount stays 0 when
     * the page is empty, since saving is skipped then.
     */
    public final class Result {
        public DirectMessageList messages;
        public DMPager paging;
        public List<? extends MessageThreadTabRecord> threadList;
        public int insertedMessageCount;

        public final DirectMessageList getMessages() {
            return messages;
        }

        public final void setMessages(DirectMessageList messages) {
            this.messages = messages;
        }

        public final DMPager getPaging() {
            return paging;
        }

        public final void setPaging(DMPager paging) {
            this.paging = paging;
        }

        @SuppressWarnings("unchecked")
        public final List<MessageThreadTabRecord> getThreadList() {
            // Casting the wildcard list lets callers read elements as MessageThreadTabRecord; no
            // copy is made.
            return (List<MessageThreadTabRecord>) this.threadList;
        }

        public final void setThreadList(List<? extends MessageThreadTabRecord> threadList) {
            this.threadList = threadList;
        }

        public final int getInsertedMessageCount() {
            return insertedMessageCount;
        }

        public final void setInsertedMessageCount(int insertedMessageCount) {
            this.insertedMessageCount = insertedMessageCount;
        }
    }

    @Override
    public Result doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment f, Void... params) {
        try {
            f.getFirebaseAnalytics().selectContent("/twitter/" + f.getPaneType());

            // 前準備
            long beforeRequestedTime = System.currentTimeMillis();

            // 戻り値準備
            Result result = new Result();
            // The result carries the paging used for this request, so the callback can tell which
            // page it received.
            result.setPaging(mPaging);

            Context context = f.getActivity();
            // A fragment with no activity returns null before any request is sent.
            if (context == null) {
                MyLog.ee("context is null");
                return null;
            }

            // タイムライン取得
            DirectMessageList messages = null;
            // Only the two thread pane types fetch; any other pane type leaves messages null and
            // leads to a null result below.
            switch (f.getPaneType()) {
                case DM_EVENT_THREAD_LIST:
                case DM_EVENT_THREAD:
                    MyLog.dd("start get dm(events)");
                    // A null cursor requests the newest page; otherwise the load continues from
                    // the given cursor.
                    if (mPaging.getCursor() == null) {
                        messages = twitter.getDirectMessages(mPaging.getCount());
                    } else {
                        messages = twitter.getDirectMessages(mPaging.getCount(), mPaging.getCursor());
                    }
                    f.setLastTwitterRequestProfile("getDirectMessages", beforeRequestedTime);
                    break;
            }

            if (messages == null) {
                // 処理なし
                MyLog.ww("result is null");
                return null;
            }

            // Checked after the request, so a job cancelled in flight saves nothing.
            if (!f.isCurrentJobRunning()) {
                MyLog.i("task canceled");
                return null;
            }
            result.setMessages(messages);

            // The JSON list follows the iteration order of messages, one entry per event.
            ArrayList<String> dmJsonList = MessageEventUtil.INSTANCE.gatherDMEventJsonList(messages);

            // user lookup
            LinkedHashSet<Long> targetIds = new LinkedHashSet<>();
            // Duplicate sender and recipient ids collapse in the set, so each user is looked up
            // once.
            for (DirectMessage dm : messages) {
                //noinspection deprecation
                targetIds.add(dm.getSenderId());
                //noinspection deprecation
                targetIds.add(dm.getRecipientId());
            }
            ResponseList<User> userList = null;
            if (!targetIds.isEmpty()) {
                MyLog.dd("start get users, target user ids[" + targetIds + "]");
                // lookupUsers takes a primitive id array
                long[] ids = new long[targetIds.size()];
                int index = 0;
                for (Long id : targetIds) {
                    ids[index++] = id;
                }
                userList = twitter.lookupUsers(ids);
                f.setLastTwitterRequestProfile("lookupUsers", beforeRequestedTime);
                if (userList != null) {
                    for (User user : userList) {
                        MyLog.dd("user:@" + user.getScreenName() + " (" + user.getId() + ")");
                    }
                }
            }

            // Yields an empty list when userList is null.
            ArrayList<String> userJsonList = MessageEventUtil.INSTANCE.gatherUserJsonList(userList);

            // データベースに保存
            long tabId = f.getTabRepository().getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.getRawValue());
            if (!messages.isEmpty()) {
                // The pane's own tab key is passed here, but saveToDatabase uses it only in its
                // log lines.
                int savedCount = MessageEventUtil.INSTANCE.saveToDatabase(f, f.getPaneInfo().getTabKey(), tabId, messages, dmJsonList, userList, userJsonList);
                result.setInsertedMessageCount(savedCount);
            }

            // RateLimitを退避しておく
            f.setLastRateLimitStatus(messages.getRateLimitStatus());

            // スレッドの再読み込み
            result.setThreadList(f.getMessageRepository().getMessageEventThreadList(tabId));

            return result;
        } catch (TwitterException e) {
            // The rate limit comes from the exception, and the checked exception propagates
            // unchecked.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw rethrow(e);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(Result result, Context context, TimelineFragment f) {
        // Stops without any update if the fragment died or the account changed during the load.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // 自タスクの参照が残っているので消す
        if (!f.unsetCurrentTask(this)) return;

        // 読み込み成功時刻を更新
        if (result != null) {
            // Only successful loads update the last-loaded time.
            f.setMLastLoadedTime(System.currentTimeMillis());
            MyLog.dd(" LastLoadedTime updated[" + f.getMLastLoadedTime() + "]");
        }

        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        // When in the background the callback is never invoked, so the thread list is not applied.
        if (fennoRiaActivity == null || !fennoRiaActivity.getMIsForeground()) {
            MyLog.w("バックグラウンドなので終了する");
            return;
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        }

        // Cleared whether or not the load succeeded.
        f.setSwipeRefreshLayoutRefreshing(false);

        // タブに展開
        MessageEventThreadLoadTaskCallback callback = mCallableRef.get();
        if (callback != null) {
            // A null result is passed on as well, so the callback must handle failure itself.
            callback.onPostExecuteThreadLoadTask(result, fennoRiaActivity);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site; the erased cast lets the checked
        // exception leave undeclared.
        throw (T) thrown;
    }
}
