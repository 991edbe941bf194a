/*
 * Loads the stored direct-message conversation with one user into a message-thread fragment, and
 * then rebuilds that fragment's list. The background step claims the fragment's load state with
 * setRunning and waits through the fragment's tab-load delay. It then reads the thread's records
 * for the event-DM tab and fills the DM map with raw message data for the record ids. The
 * completion step pairs each record with its message from that map, refreshes the adapter and
 * scrolls to the newest message. Last, it marks the load state done, or resets it to not-yet when
 * the fragment is gone or its account changed.
 */
package com.fennoria.timeline_fragment_impl.message.usecase;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.db_api.listdata.DMEventThreadData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.RowType;
import com.fennoria.domain.TabKeyValues;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.shared_core.util.PerfLogManager;
import com.fennoria.timeline_fragment_impl.message.MessageEventThreadFragment;
import com.fennoria.timeline_fragment_impl.util.DBLoadTaskUtil;
import com.fennoria.timeline_fragment_impl.util.MyTwitterAsyncTaskFragment;

import d.o.a.c_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.MyLog;

import k.v.d.j_2;

import twitter4j.DirectMessage;

public final class DBLoadTaskForMessageEventThread extends MyTwitterAsyncTaskFragment<String, Void, List<? extends TabRecord>, MessageEventThreadFragment> {
    /**
     * Supplies the thread's user id ("USER_ID", -1 when the pane has none), plus the page title
     * and tab key used in logs.
     */
    public final PaneInfo mPaneInfo;
    /**
     * Filled during the background load and read in the completion step, keyed by record id; a
     * record with no entry here gets a null message.
     */
    @SuppressLint("UseSparseArrays")
    public final HashMap<Long, DirectMessage> mDMMap;
    /**
     * Set when another load already holds the state, so this task ends without loading.
     */
    private boolean mSkippedForRunningLoad = false;

    public DBLoadTaskForMessageEventThread(MessageEventThreadFragment f, PaneInfo paneInfo) {
        super(f);
        j_2.b(f, "f");
        j_2.b(paneInfo, "mPaneInfo");
        this.mPaneInfo = paneInfo;
        this.mDMMap = new HashMap();
    }

    /**
     * Returns the thread's records, or null when the fragment has died before or after the
     * raw-data load; the raw messages are not returned but written into the DM map as a side
     * effect.
     */
    private final List<TabRecord> getTabRecords(String pageTitle, MessageEventThreadFragment messageEventThreadFragment) {
        long currentTimeMillis = System.currentTimeMillis();
        // The event-DM tab is created on first use, so this yields an id even when the account has
        // no such tab yet.
        long tabId = messageEventThreadFragment.getTabRepository().getTabIdOrCreate(messageEventThreadFragment.getMTabAccountId(), TabKeyValues.EVENT_DM.getRawValue());
        long paramAsLong = this.mPaneInfo.getParamAsLong("USER_ID", -1);
        MyLog.dd("load request, userId[" + paramAsLong + "]");
        List messageThread = messageEventThreadFragment.getMessageRepository().getMessageThread(tabId, paramAsLong, (Boolean) TPConfig.INSTANCE.getShowNewMessageFromBottom().getValue());
        MyLog.ddWithElapsedTime("[" + pageTitle + "] loaded tab records, elapsed[{elapsed}ms]", currentTimeMillis);
        if (messageEventThreadFragment.isFragmentAlive()) {
            // These ids decide which raw messages are loaded; when none come back the lookup is
            // skipped and the DM map stays empty.
            ArrayList didOfFirstNItem = DBLoadTaskUtil.INSTANCE.getDidOfFirstNItem(messageThread, 0);
            if (didOfFirstNItem.size() > 0) {
                int loadRawDataToMap = messageEventThreadFragment.getRawDataRepository().loadRawDataToMap(RowType.DM_EVENT, didOfFirstNItem, null, this.mDMMap);
                MyLog.dWithElapsedTime("DBLoadTask: " + ("[" + pageTitle + "] loaded raw data[" + this.mPaneInfo.getTabKey() + "] " + "[" + loadRawDataToMap + "items] elapsed[{elapsed}ms]"), currentTimeMillis);
            }
            // Checked again because the raw-data load can take long enough for the fragment to be
            // destroyed meanwhile.
            if (messageEventThreadFragment.isFragmentAlive()) {
                MyLog.ddWithElapsedTime("[" + pageTitle + "] loaded " + "[" + this.mPaneInfo.getTabKey() + "] [" + messageThread.size() + "items] elapsed[{elapsed}ms]", currentTimeMillis);
                return messageThread;
            }
            MyLog.d("DBLoadTask: " + ("[" + pageTitle + "] Fragment終了済みのためキャンセル"));
            return null;
        }
        MyLog.dd("[" + pageTitle + "] Fragment終了済みのためキャンセル");
        return null;
    }

    /**
     * Returns null without loading when the activity is gone, another load holds the state, the
     * FennoRia activity is missing or the tab-load delay declines; only the second case sets the
     * skip flag.
     */
    @Override
    public List<TabRecord> doInBackgroundFragment(MessageEventThreadFragment messageEventThreadFragment, String... params) {
        j_2.b(messageEventThreadFragment, "f");
        j_2.b(params, "params");
        c_2 activity = messageEventThreadFragment.getActivity();
        if (activity == null) {
            return null;
        }
        j_2.a((Object) activity, "f.activity ?: return null");
        String defaultPageTitle = this.mPaneInfo.getDefaultPageTitle(activity);
        String simpleName = DBLoadTaskForMessageEventThread.class.getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append(simpleName);
        sb.append(':');
        sb.append(defaultPageTitle);
        // The perf log item is finished in the finally block on every path, including each early
        // return.
        PerfLogManager.LogItem addLogItem = PerfLogManager.Companion_2.getSInstance().addLogItem(sb.toString(), "I");
        try {
            // setRunning fails while another load is in progress, and this task then returns
            // before any loading.
            if (!messageEventThreadFragment.getDbLoadTaskState().setRunning()) {
                MyLog.dd("[" + defaultPageTitle + "] 多重実行防止のため終了");
                mSkippedForRunningLoad = true;
                return null;
            }
            MyLog.dd("[" + defaultPageTitle + "] start");
            FennoRiaInterface fennoRiaActivity = messageEventThreadFragment.getFennoRiaActivity();
            if (fennoRiaActivity == null) {
                return null;
            }
            String simpleName2 = getClass().getSimpleName();
            j_2.a((Object) simpleName2, "this.javaClass.simpleName");
            // A declined delay ends the task with null, which the completion step handles like an
            // empty database.
            if (!messageEventThreadFragment.delayForTabLoad(simpleName2)) {
                return null;
            }
            if (addLogItem != null) {
                addLogItem.addEvent("D");
            }
            return getTabRecords(defaultPageTitle, messageEventThreadFragment);
        } finally {
            if (addLogItem != null) {
                addLogItem.finish();
            }
        }
    }

    /**
     * Logs the seconds since the fragment's last load, e.g. now 125000 ms and last load 5000 ms
     * gives (125000 - 5000) / 1000 = 120 sec.
     */
    @Override
    public void onPostExecuteWithContextFragment(List<? extends TabRecord> list, Context context, MessageEventThreadFragment f) {
        // The load that is still running owns the state and finishes it.
        if (mSkippedForRunningLoad) {
            return;
        }
        j_2.b(context, "context");
        j_2.b(f, "f");
        String defaultPageTitle = this.mPaneInfo.getDefaultPageTitle(f.getActivity());
        long currentTimeMillis = System.currentTimeMillis();
        long lastLoadedTime = f.getMLastLoadedTime();
        long elapsedSec = (currentTimeMillis - lastLoadedTime) / 1000;
        if (list != null) {
            MyLog.dd("[" + defaultPageTitle + "] elapsed[" + elapsedSec + "sec]");
        }
        // A dead fragment or changed account resets the state to not-yet and skips the page-loaded
        // callback, so a later load is allowed to run.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            f.getDbLoadTaskState().setNotYet();
            return;
        } else if (list == null || list.isEmpty()) {
            MyLog.ww("[" + defaultPageTitle + "] done : DBがない");
        } else {
            long currentTimeMillis2 = System.currentTimeMillis();
            // The list and the id set are cleared together so the check below sees only ids from
            // this load; a record id that appears twice is added once.
            f.getMStatusList().clear();
            f.getMLoadedIdSet().clear();
            for (TabRecord tabRecord : list) {
                long did = tabRecord.did;
                DirectMessage directMessage = this.mDMMap.get(Long.valueOf(tabRecord.did));
                if (!f.getMLoadedIdSet().contains(Long.valueOf(did))) {
                    ListData messageEventThreadData = new DMEventThreadData(did, directMessage);
                    // Every message loaded here is marked read.
                    messageEventThreadData.readStatus = ListData.ReadStatus.Read;
                    f.getMStatusList().add(messageEventThreadData);
                    f.getMLoadedIdSet().add(Long.valueOf(did));
                }
            }
            MyLog.dWithElapsedTime("TwitterObjectFactory: {elapsed}ms [" + list.size() + "objects]", currentTimeMillis2);
            f.addDummySpacer(2.0d);
            RecyclerView.g_2 mAdapter = f.getMAdapter();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (f.getMSwipeRefreshLayout() != null) {
                // scroll to the newest message, at the bottom or the top depending on the setting
                f.getMHandler().postDelayed(() -> {
                    if ((Boolean) TPConfig.INSTANCE.getShowNewMessageFromBottom().getValue()) {
                        RecyclerViewUtil.INSTANCE.scrollToPositionWithOffset(f.getMRecyclerView(), f.getMStatusList().size() - 1, 0);
                    } else {
                        RecyclerViewUtil.INSTANCE.scrollToPositionWithOffset(f.getMRecyclerView(), 0, 0);
                    }
                }, 10);
            }
        }
        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
        // Reached for the empty and the filled cases alike, releasing the state claimed by
        // setRunning.
        f.getDbLoadTaskState().setDone();
    }
}
