/*
 * Loads one direct-message conversation from the local database in the background, then fills the
 * owning fragment's list with it. doInBackgroundFragment claims the fragment's load state and
 * waits out the fragment's tab-load delay. It then calls getTabRecords, which reads the
 * conversation's records for the pane's USER_ID and fills mDMMap with the stored message data
 * keyed by record id. onPostExecuteWithContextFragment runs afterwards: it rebuilds the status
 * list and loaded-id set from the records and mDMMap, refreshes the adapter, scrolls to one end
 * and marks the state done. mDMMap is written in the background step and only read in the
 * post-execute step, so that order must hold.
 */
package com.fennoria.timeline_fragment.message.usecase;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import b.m.a.FragmentActivity;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.util.PerfLogManager;
import com.fennoria.db_api.listdata.DMEventThreadData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.RowType;
import com.fennoria.domain.TabKeyValues;
import com.fennoria.timeline_fragment.message.MessageEventThreadFragment;
import com.fennoria.timeline_fragment.util.DBLoadTaskUtil;
import com.fennoria.timeline_fragment.util.MyTwitterAsyncTaskFragment;

import i.f.b.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;

public final class DBLoadTaskForMessageEventThread extends MyTwitterAsyncTaskFragment<String, Void, List<? extends TabRecord>, MessageEventThreadFragment> {
    /**
     * Pane settings; supplies the USER_ID parameter, the page title and the tab key shown in log
     * lines.
     */
    public final PaneInfo mPaneInfo;
    /**
     * Message data keyed by record id (did), filled by getTabRecords and read when rows are built;
     * a record whose id has no entry here gets a null message, since HashMap.get returns null for
     * a missing key.
     */
    @SuppressLint("UseSparseArrays")
    public final HashMap<Long, DirectMessage> mDMMap;
    /**
     * Set when another load already holds the state, so this task ends without loading.
     */
    private boolean mSkippedForRunningLoad = false;

    /**
     * mDMMap starts empty for each task, so one task instance carries data from a single load
     * only.
     */
    public DBLoadTaskForMessageEventThread(MessageEventThreadFragment f, PaneInfo paneInfo) {
        super(f);
        Intrinsics.b(f, "f");
        Intrinsics.b(paneInfo, "mPaneInfo");
        mPaneInfo = paneInfo;
        mDMMap = new HashMap<>();
    }

    /**
     * Returns the database records, or null when the fragment has ended after either the record
     * read or the raw-data read; every log line measures elapsed time from the same swStart, taken
     * at the start of this call.
     */
    private List<TabRecord> getTabRecords(String paneTitle, MessageEventThreadFragment f) {
        long swStart = System.currentTimeMillis();

        // The DM event tab id is looked up for the fragment's tab account, or created if it does
        // not exist yet.
        long tabId = f.getTabRepository().getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.getRawValue());
        // A missing USER_ID parameter gives -1, which is passed unchanged to the conversation
        // query.
        long userId = mPaneInfo.getParamAsLong("USER_ID", -1L);
        MyLog.dd("load request, userId[" + userId + "]");
        // DBから読み込む
        List<TabRecord> dbResultList = f.getMessageRepository().getMessageThread(tabId, userId, TPConfig.showNewMessageFromBottom);

        // DB読み込み完了
        MyLog.ddWithElapsedTime("[" + paneTitle + "] loaded tab records, elapsed[{elapsed}ms]", swStart);

        // Checked again because the database read can take long and the fragment may close
        // meanwhile; returning null here also skips the raw-data load.
        if (!f.isFragmentAlive()) {
            // 終了済みのためキャンセル
            MyLog.dd("[" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        // 生データの取得
        ArrayList<Long> statusIdList = DBLoadTaskUtil.INSTANCE.getDidOfFirstNItem(dbResultList, 0);
        // An empty id list skips the raw-data lookup and leaves mDMMap empty.
        if (statusIdList.size() > 0) {
            // Fills mDMMap in place; the returned count is only logged.
            int count = f.getRawDataRepository().loadRawDataToMap(RowType.DM_EVENT, statusIdList, null, mDMMap);
            MyLog.dWithElapsedTime("DBLoadTask: [" + paneTitle + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + count + "items] elapsed[{elapsed}ms]", swStart);
        }

        // 取得完了
        if (!f.isFragmentAlive()) {
            MyLog.d("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;    // キャンセル
        }

        MyLog.ddWithElapsedTime("[" + paneTitle + "] loaded [" + mPaneInfo.getTabKey() + "] [" + dbResultList.size() + "items] elapsed[{elapsed}ms]", swStart);
        return dbResultList;
    }

    @Override
    public List<TabRecord> doInBackgroundFragment(MessageEventThreadFragment f, String... params) {
        Intrinsics.b(f, "f");
        Intrinsics.b(params, "params");
        FragmentActivity activity = f.getActivity();
        if (activity != null) {
            String paneTitle = mPaneInfo.getDefaultPageTitle(activity);
            PerfLogManager.LogItem logItem = PerfLogManager.sInstance.addLogItem(this.getClass().getSimpleName() + ":" + paneTitle, "I");
            try {
                // A true result means this task now holds the load state, which
                // onPostExecuteWithContextFragment later moves to done or not-yet.
                if (f.getDbLoadTaskState().setRunning()) {
                    // まだ実行されていない (未実行あるいは終了済み)
                } else {
                    MyLog.dd("[" + paneTitle + "] 多重実行防止のため終了");
                    mSkippedForRunningLoad = true;
                    return null;
                }
                MyLog.dd("[" + paneTitle + "] start");

                FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
                if (fennoRiaActivity == null) {
                    return null;
                }

                String className = this.getClass().getSimpleName();
                Intrinsics.a((Object) className, "this.javaClass.simpleName");
                // A false result from the fragment's delay ends the task before any database
                // access.
                if (!f.delayForTabLoad(className)) {
                    return null;
                }
                if (logItem != null) {
                    logItem.addEvent("D");
                }
                return getTabRecords(paneTitle, f);
            } finally {
                if (logItem != null) {
                    logItem.finish();
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(List<? extends TabRecord> result, Context context, MessageEventThreadFragment f) {
        // The load that is still running owns the state and finishes it.
        if (mSkippedForRunningLoad) {
            return;
        }
        Intrinsics.b(context, "context");
        Intrinsics.b(f, "f");
        String paneTitle = mPaneInfo.getDefaultPageTitle(f.getActivity());

        long systemCurrentTimeMillis = System.currentTimeMillis();
        // Whole seconds since the fragment's last load time, truncated by integer division: 2500
        // ms gives 2.
        long sec = (systemCurrentTimeMillis - f.getMLastLoadedTime()) / 1000;
        if (result != null) {
            MyLog.dd("[" + paneTitle + "] elapsed[" + sec + "sec]");
        }

        // ユーザーが切り替わった場合などで現在のfragmentが古い場合は復元しない
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // The state is reset to not-yet rather than marked done, and the activity is not
            // notified on this path.
            f.getDbLoadTaskState().setNotYet();
            return;
        }

        if ((result != null) && (!result.isEmpty())) {
            long swCrea = System.currentTimeMillis();
            // The list and the id set are cleared together, so the id set matches exactly the rows
            // rebuilt below.
            f.getMStatusList().clear();
            f.getMLoadedIdSet().clear();
            for (TabRecord tabRecord : result) {
                DirectMessage dm = mDMMap.get(tabRecord.did);
                // Skips a record whose id already appeared earlier in the result: ids [5, 7, 5]
                // give two rows, 5 then 7, in database order.
                if (f.getMLoadedIdSet().contains(tabRecord.did)) {
                    continue;
                }
                ListData listData = new DMEventThreadData(tabRecord.did, dm);
                // Every row rebuilt from the database is marked as read.
                listData.readStatus = ListData.ReadStatus.Read;   // DBロード時は必ずReadにしておく
                f.getMStatusList().add(listData);
                f.getMLoadedIdSet().add(tabRecord.did);
            }
            MyLog.dWithElapsedTime("TwitterObjectFactory: {elapsed}ms [" + result.size() + "objects]", swCrea);

            f.addDummySpacer(2.0);
            RecyclerView.Adapter adapter = f.getMAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (f.getMSwipeRefreshLayout() != null) {
                final MessageEventThreadFragment finalF = f;
                // The scroll is posted with a 10 ms delay, after the adapter update above, and
                // only when the fragment has a swipe-refresh layout.
                f.getMHandler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // With newest-at-bottom on, scrolls to the last index of the status list
                        // (size 3 gives position 2); otherwise it scrolls to the top.
                        if (TPConfig.showNewMessageFromBottom) {
                            RecyclerViewUtil.scrollToPositionWithOffset(finalF.getMRecyclerView(), finalF.getMStatusList().size() - 1, 0);
                        } else {
                            RecyclerViewUtil.scrollToPositionWithOffset(finalF.getMRecyclerView(), 0, 0);
                        }
                    }
                }, 10L);
            }
        } else {
            // A null or empty result leaves the current list untouched and starts no automatic
            // load.
            MyLog.ww("[" + paneTitle + "] done : DBがない");
            // DBがない：自動読み込みしない
        }

        // メインアクティビティへ通知
        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        // The activity is notified whether or not any rows were loaded.
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
        // Marking the state done releases the state claimed by setRunning.
        f.getDbLoadTaskState().setDone();
    }

}
