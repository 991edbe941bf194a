/*
 * Loads the DM conversation with one user from the local database for a MessageThreadFragment.
 * doInBackgroundFragment claims the owner's running flag and waits through delayForTabLoad.
 * getTabRecords then reads the thread's records from the received and sent DM tabs and fetches
 * their raw DMs into mDMMap. onPostExecuteWithContextFragment rebuilds the owner's list from
 * scratch, scrolls to the newest message, notifies the activity and releases the flag. Unlike the
 * timeline load, an empty result starts no reload.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.ThreadData;
import com.fennoria.core.db.MessageDBUtil;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.db.TabRecord;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.util.PerfLogManager;
import com.fennoria.db.RawDataUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.MessageThreadFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.Logger;

import twitter4a.DirectMessage;

public class DBLoadTaskForMessageThread extends MyTwitterAsyncTaskFragment<String, Void, List<TabRecord>, MessageThreadFragment> {
    @SuppressLint("UseSparseArrays")
    final HashMap<Long, DirectMessage> mDMMap = new HashMap<>();
    private final PaneInfo mPaneInfo;

    /**
     * True when another load already held the running flag, so this task did nothing.
     */
    private volatile boolean mRefusedByGuard = false;

    // region コンストラクタ

    public DBLoadTaskForMessageThread(MessageThreadFragment owner, Context context, PaneInfo paneInfo) {
        super(owner);
        mPaneInfo = paneInfo;
    }

    // endregion

    private List<TabRecord> getTabRecords(String paneTitle, FennoRia activity, MessageThreadFragment owner) {
        // Returns null if the fragment ends mid-load, and otherwise the thread's records.
        long startMsec = System.currentTimeMillis();

        List<TabRecord> list = null;

        // The access counter goes up before the database work and the closed counter goes up in
        // finally, so both move together even on the early null returns.
        Stats.sDBAccessingCount++;
        try {
            // 受信DMと送信DMのタブから対象ユーザーとのメッセージを読み込む
            SQLiteDatabase writableDB = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
            // Tab ids for "dm" and "sent_dm" under owner.mTabAccountId are looked up or created.
            // The USER_ID param, default -1, picks the other party, and showNewMessageFromBottom
            // is passed on to set the thread's order.
            long receivedTabId = MyDatabaseUtil.getTabIdOrCreate(writableDB, owner.mTabAccountId, "dm");
            long sentTabId = MyDatabaseUtil.getTabIdOrCreate(writableDB, owner.mTabAccountId, "sent_dm");
            long withUserId = mPaneInfo.getParamAsLong("USER_ID", -1L);
            list = MessageDBUtil.getMessageThread(mContextRef.get(), receivedTabId, sentTabId, withUserId, TPConfig.showNewMessageFromBottom);

            Logger.info("DBLoadTaskForMessageThread: [" + paneTitle + "] loaded tab records, elapsed[{elapsed}ms]", startMsec);

            if (!owner.isFragmentAlive()) {
                Logger.info("DBLoadTaskForMessageThread: [" + paneTitle + "] Fragment終了済みのためキャンセル");
                return null;
            }

            List<Long> idList = RawDataUtil.getDidOfFirstNItem(list, 0);
            if (idList.size() > 0) {
                // The raw-data load asks for DM type 1 and passes no status map, since a thread
                // holds only DMs.
                int countFound = RawDataUtil.loadRawDataToMap(activity, 1, idList, null, mDMMap);
                Logger.info("DBLoadTask: [" + paneTitle + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + countFound + "items] elapsed[{elapsed}ms]", startMsec);
            }

            if (!owner.isFragmentAlive()) {
                Logger.info("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
                return null;
            }

            Logger.info("DBLoadTaskForMessageThread: [" + paneTitle + "] loaded [" + mPaneInfo.getTabKey() + "] [" + list.size() + "items] elapsed[{elapsed}ms]", startMsec);
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return list;
    }

    @Override
    protected List<TabRecord> doInBackgroundFragment(MessageThreadFragment owner, String... params) {
        List<TabRecord> list = null;

        String paneTitle = (mPaneInfo == null) ? null : mPaneInfo.getDefaultPageTitle(owner.getActivity());

        PerfLogManager.LogItem logItem = PerfLogManager.sInstance.addLogItem(this.getClass().getSimpleName() + ":" + paneTitle, "I");
        try {
            // 多重実行防止
            if (!owner.setDBLoadTaskRunningFlag()) {
                Logger.info("DBLoadTaskForMessageThread: [" + paneTitle + "] 多重実行防止のため終了");
                // As in DBLoadTask, this flag stops onPost from releasing a running flag that
                // belongs to another load.
                mRefusedByGuard = true;
                return list;
            }

            Logger.info("DBLoadTaskForMessageThread: [" + paneTitle + "] start");

            if (mPaneInfo == null) return list;

            FennoRia activity = owner.getFennoRiaActivity();
            if (activity == null) return list;

            if (!owner.delayForTabLoad(this.getClass().getSimpleName())) return list;
            if (logItem != null) logItem.addEvent("D");

            list = getTabRecords(paneTitle, activity, owner);
        } finally {
            if (logItem != null) logItem.finish();
        }
        return list;
    }

    @Override
    protected void onPostExecuteWithContextFragment(List<TabRecord> result, Context ownerContext, MessageThreadFragment owner) {
        // 多重実行防止で終了した場合は、実行中のタスクに任せる
        if (mRefusedByGuard) {
            return;
        }
        String paneTitle = (mPaneInfo == null) ? null : mPaneInfo.getDefaultPageTitle(owner.getActivity());
        long elapsedMsec = System.currentTimeMillis() - owner.mLastLoadedTime;
        long elapsedSec = elapsedMsec / 1000;

        if(result != null) {
            // ログだけ出す
            Logger.info("DBLoadTaskForMessageThread.onPostExecute: [" + paneTitle + "] elapsed[" + elapsedSec + "sec]");
        }

        if (owner.isFragmentDeadOrTwitterUserIdChanged(this)) {
            owner.unsetDBLoadTaskRunningFlag();
            return;
        }

        // DB情報反映
        if (result != null && result.size() != 0) {
            long startMsec = System.currentTimeMillis();
            // raw data同士を合成
            owner.mStatusList.clear();
            owner.mLoadedIdSet.clear();

            ThreadData listData;
            for (TabRecord tabrec : result) {
                // DMは mDMMap から取得する
                DirectMessage dm = mDMMap.get(tabrec.did);
                if (!owner.mLoadedIdSet.contains(tabrec.did)) {
                    listData = new ThreadData(tabrec.did, dm);
                    listData.readStatus = ListData.ReadStatus.Read;
                    owner.mStatusList.add(listData);
                    owner.mLoadedIdSet.add(tabrec.did);
                }
            }

            Logger.info("TwitterObjectFactory: {elapsed}ms [" + result.size() + "objects]", startMsec);

            // 前後に余白(スペーサー)を追加する
            final double ADJUSTING_LATEST_MESSAGE_POSITION = 2.0; // ちょっとだけ余白をつける
            // The 2.0 spacer size leaves a little room next to the newest message.
            owner.addDummySpacer(ADJUSTING_LATEST_MESSAGE_POSITION);

            // 表更新
            if (owner.mAdapter != null) {
                owner.mAdapter.notifyDataSetChanged();
            }

            // 最新メッセージの位置に移動
            if (owner.mSwipeRefreshLayout != null) {
                // From the bottom, the target is index size-1, counted after the spacers were
                // added; otherwise it is index 0. Both use zero offset and are skipped when
                // mSwipeRefreshLayout is null.
                if (TPConfig.showNewMessageFromBottom) {
                    RecyclerViewUtil.scrollToPositionWithOffset(owner.mRecyclerView, owner.mStatusList.size() - 1, 0);
                } else {
                    RecyclerViewUtil.scrollToPositionWithOffset(owner.mRecyclerView, 0, 0);
                }
            }
        } else {
            // A null or empty result only logs a warning; no reload is scheduled, and the activity
            // is still notified below.
            Logger.warning("DBLoadTaskForMessageThread: [" + paneTitle + "] done : DBがない");
        }

        // この画面での準備が完了したことをアクティビティに通知する
        FennoRia activity = owner.getFennoRiaActivity();
        if (activity != null) {
            activity.onFennoRiaPageLoaded();
        }

        // Released before mInitialDBLoaded is set, in the same order as DBLoadTask.
        owner.unsetDBLoadTaskRunningFlag();

        owner.mInitialDBLoaded = true;
    }
}
