/*
 * Builds DM threads by fetching received and then sent messages in sequence on a background
 * thread, saving each batch to its own tab in tab_record and to the raw JSON store. GetNewData
 * requests the newest page; other get types page backward from the oldest id already stored for
 * each tab. Any null response, a missing context or a cancellation returns null, and a complete
 * Result carries both pagings, both lists and a thread list read back through the two tab ids. On
 * the UI thread that Result, or null, goes to a weakly held callback.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.FennoRia;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.db.MessageDBUtil;
import com.fennoria.core.db.MessageThreadItem;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.MessageThreadLoadTaskCallback;
import com.fennoria.ui.fragments.ThreadGetType;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.quasatro.a.h;

import twitter4a.Paging;
import twitter4a.TwitterException;
import twitter4a.ad;
import twitter4a.at;
import twitter4a.f;

public class MessageThreadLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, MessageThreadLoadTask.Result, TimelineFragment> {

    /**
     * Held weakly so the task does not keep the callback alive; once it is collected the result is
     * dropped after the loader is hidden.
     */
    private final WeakReference<MessageThreadLoadTaskCallback> mMessageThreadLoadTaskCallableRef;

    /**
     * GetNewData fetches the newest page; any other value sets each paging's max id from the
     * stored data.
     */
    private final ThreadGetType mGetType;

    public MessageThreadLoadTask(TimelineFragment fragment, MessageThreadLoadTaskCallback instance, ThreadGetType getType) {
        super(fragment);
        mMessageThreadLoadTaskCallableRef = new WeakReference<MessageThreadLoadTaskCallback>(instance);
        mGetType = getType;
    }

    @Override
    protected Result doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, String... strings) throws TwitterException {

        try {
            FennoRia fennoRiaActivity = fragment.getFennoRiaActivity();
            if (fennoRiaActivity != null) {
                fennoRiaActivity.getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());
            }

            //-----
            // bg
            //-----
            // open db
            ++Stats.sDBAccessingCount;
            // The access counter is raised just before this try and the finally always calls
            // incClosedDBAccessCount, so every exit path, early null returns and exceptions
            // included, balances it.
            try {
                SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContextRef.get());

                // 処理開始
                final long mainLoopBeginMsec = System.currentTimeMillis();

                Result result = new Result();

                // コンテキスト
                Context context = fragment.getActivity();
                // Checked before any API call; a null return here is shown as the common error
                // toast on the UI thread.
                if (context == null) {
                    h.h("context is null");
                    return null;
                }

                // 取得件数
                final int getTweetCount = TPConfig.getTweetGetCount(mContextRef.get());

                // タブID取得
                long tabIdRcv = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "dm");
                // Received and sent messages live in separate tabs, "dm" and "sent_dm", of the
                // same account, each created if missing.
                long tabIdSnt = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "sent_dm");
                // Both pagings start at page 1 with the configured count and are stored in the
                // Result so the callback can see what was requested.
                Paging pagingRcv = new Paging(1, getTweetCount);
                result.pagingRecv = pagingRcv;
                Paging pagingSnt = new Paging(1, getTweetCount);
                result.pagingSent = pagingSnt;
                // Example: stored received ids 500, 620 and 710 give 500 as the max id; an empty
                // tab yields the default -1, leaving the max id unset so the newest page is
                // requested.
                if (mGetType != ThreadGetType.GetNewData) {
                    // 取得済みの最古IDから古い方向へ取得する

                    long oldestMaxId = SQLiteUtil.getLongVal(db,
                            "SELECT did FROM tab_record WHERE tabid=? ORDER BY did ASC LIMIT 1",
                            new String[]{String.valueOf(tabIdRcv)},
                            -1); // 以前に取得済みの最古のID（この値を含む）
                    if (oldestMaxId != -1) {
                        // MaxId 指定
                        pagingRcv.setMaxId(oldestMaxId);
                    }

                    // Same query for the sent tab, reusing the variable; each tab gets its own
                    // oldest id.
                    oldestMaxId = SQLiteUtil.getLongVal(db,
                            "SELECT did FROM tab_record WHERE tabid=? ORDER BY did ASC LIMIT 1",
                            new String[]{String.valueOf(tabIdSnt)},
                            -1); // 以前に取得済みの最古のID（この値を含む）
                    if (oldestMaxId != -1) {
                        // MaxId 指定
                        pagingSnt.setMaxId(oldestMaxId);
                    }
                }
                // Caps each request at 30 after the max ids are set: a configured count of 50
                // becomes 30, while 20 stays 20.
                if (getTweetCount > 30) {
                    pagingRcv.setCount(30);
                    pagingSnt.setCount(30);
                }
                h.a("MessageThreadLoadTask: pagers ready"
                        + ": recv[" + pagingRcv.getCount() + ",max=" + pagingRcv.getMaxId() + ",since=" + pagingRcv.getSinceId() + "]"
                        + " sent[" + pagingSnt.getCount() + ",max=" + pagingSnt.getMaxId() + ",since=" + pagingSnt.getSinceId() + "]"
                        + " elapsed[{elapsed}ms]",
                        mainLoopBeginMsec);

                // recv messages
                ad<f> resultRecv = twitter.getDirectMessages(pagingRcv);
                // Returning here skips the sent request entirely, so neither the sent save nor the
                // thread list happens.
                if (resultRecv == null) {
                    // エラー処理は onPostExecute に任せる
                    h.b("resultRecv is null");
                    return null;
                }
                result.recvMessages = resultRecv;
                h.a("MessageThreadLoadTask: recv direct messages loaded[" + resultRecv.size() + "], elapsed[{elapsed}ms]", mainLoopBeginMsec);
                // save to db
                saveToDatabase(context, db, "dm", tabIdRcv, resultRecv);
                // Checked after the received batch is saved, so a cancelled run still leaves those
                // rows stored.
                if (!fragment.isCurrentJobRunning()) {
                    h.b("task canceled(recv)");
                    return null;
                }

                // sent messages
                ad<f> resultSent = twitter.getSentDirectMessages(pagingSnt);
                if (resultSent == null) {
                    // エラー処理は onPostExecute に任せる
                    h.b("resultSent is null");
                    return null;
                }
                result.sentMessages = resultSent;
                h.a("MessageThreadLoadTask: sent direct messages loaded[" + resultSent.size() + "], elapsed[{elapsed}ms]", mainLoopBeginMsec);
                // save to db
                saveToDatabase(context, db, "sent_dm", tabIdSnt, resultSent);
                // Only the sent response's rate-limit status is recorded on success, after this
                // check passes.
                if (!fragment.isCurrentJobRunning()) {
                    h.b("task canceled(sent)");
                    return null;
                }

                // update request status
                fragment.setLastRateLimitStatus(resultSent.getRateLimitStatus());

                // 結果取得
                result.threadList = MessageDBUtil.getMessageThreadList(mContextRef.get(), tabIdRcv, tabIdSnt);

                // The thread list is read through the two tab ids, not built from the fetched
                // lists.
                return result;
            } finally {
                // close db
                Stats.incClosedDBAccessCount();
            }
        } catch (TwitterException e) {
            // update request status
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());

            // Rate-limit info from the exception is stored before rethrowing.
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(Result result, Context context, TimelineFragment fragment) {
        // Same guard as the other load tasks: no UI change when the fragment is gone, the user
        // changed, or this task is not its current one.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
        } else if (fragment.unsetCurrentTask(this) == false) {
            // already canceled
        } else {
            if (result != null) {
                fragment.mLastLoadedTime = System.currentTimeMillis();
                h.a(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (MessageThreadLoadTask)");
            }

            FennoRia fennoRia = fragment.getFennoRiaActivity();

            if (fennoRia == null || ! fennoRia.mIsForeground) {
                h.c("バックグラウンドなので終了する");
            } else {
                if (result == null) {
                    showCommonTwitterErrorMessageToast();
                }

                // ローダー非表示
                fragment.setSwipeRefreshLayoutRefreshing(false);

                // リストに反映
                MessageThreadLoadTaskCallback mtltc = mMessageThreadLoadTaskCallableRef.get();
                // A null result still reaches the callback, after the error toast, so it must
                // handle null.
                if (mtltc != null) {
                    mtltc.onPostExecuteThreadLoadTask(result, fennoRia);
                }
            }
        }
    }

    /**
     * A non-static inner class, so each instance holds a reference to its task; a non-null Result
     * from the background step has all five fields assigned.
     */
    public class Result {
        public Paging pagingRecv;
        public Paging pagingSent;
        public ad<f> recvMessages;
        public ad<f> sentMessages;
        public List<MessageThreadItem> threadList;
    }

    /**
     * The flag passed to saveDMTabRecords is true only for the "dm" key; count is reused for the
     * raw JSON save's count.
     */
    private void saveToDatabase(Context context, SQLiteDatabase db, String tabkey, long tabId, List<f> records) {
        // save to tab_record
        long threadBeginMsec = System.currentTimeMillis();
        long count = MessageDBUtil.saveDMTabRecords(db, tabId, records, tabkey.equals("dm"));
        h.b("saved(meta) [" + tabkey + "] tabid=[" + tabId + "][" + count + "records] elapsed[{elapsed}ms]", threadBeginMsec);

        // save to realm
        long stepBeginMsec = System.currentTimeMillis();
        count = RawDataUtil.saveDMRawJson(context, records);
        h.b("saved(realm) [" + tabkey + "] tabid=[" + tabId + "][" + count + "records] elapsed[{elapsed}ms]", stepBeginMsec);
    }
}
