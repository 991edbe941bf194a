/*
 * Loads a timeline pane's saved rows from the local database and turns them into list items for
 * the owning TimelineFragment. doInBackgroundFragment claims the owner's running flag and waits
 * through delayForTabLoad. getTabRecords then reads the tab records and the unread data id, and
 * puts the raw tweets or DMs into mStatusMap or mDMMap. onPostExecuteWithContextFragment appends
 * items to the owner's mStatusList, restores the unread scroll position and schedules an automatic
 * reload or refresh. It then releases the running flag and sets mInitialDBLoaded. The background
 * steps check isFragmentAlive between stages and return null once the fragment has ended.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.DMListData;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.PagingListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.db.DBLoadTaskUtil;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.db.TabRecord;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.util.PerfLogManager;
import com.fennoria.db.RawDataUtil;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.Logger;
import jp.quasatro.util.MyStringUtil;

import twitter4a.DirectMessage;
import twitter4a.Status;

public class DBLoadTask extends MyTwitterAsyncTaskFragment<String, Void, List<TabRecord>, TimelineFragment> {
    /**
     * Filled by getTabRecords with raw tweets keyed by did, then read in
     * onPostExecuteWithContextFragment; a did whose raw data was not loaded gives null from get.
     */
    @SuppressLint("UseSparseArrays")
    final HashMap<Long, Status> mStatusMap = new HashMap<>();
    /**
     * Same role as mStatusMap but for DMs, filled only when the pane type is DM or SENT_DM.
     */
    @SuppressLint("UseSparseArrays")
    final HashMap<Long, DirectMessage> mDMMap = new HashMap<>();
    private final PaneInfo mPaneInfo;

    /**
     * Unread data id read from the database for this tab, with -1 meaning none; onPost may replace
     * it with the search target id, and restoreInitialPosition scrolls to the item carrying it.
     */
    private long mUnreadDataId = -1L;

    /**
     * True when another load already held the running flag, so this task did nothing.
     */
    private volatile boolean mRefusedByGuard = false;
    // region コンストラクタ

    public DBLoadTask(TimelineFragment owner, Context context, PaneInfo paneInfo) {
        super(owner);
        mPaneInfo = paneInfo;
    }

    // endregion
    // 各 PaneType にとって最大取得件数として適切な高めの値を設定しておく
    private int _getLimit(String tabKey) {
        // Example: a MYTWEET pane whose SEARCH_TARGET_STATUS_ID param is set gets 300 whatever its
        // tab key, a tab key of "timeline" gets TPConfig.saveRecordCountForTimeline, and any other
        // key gets saveRecordCountWithoutTimeline.
        int limit;
        if (mPaneInfo.type == PaneType.MYTWEET && mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L) != -1L) {
            // MYTWEET + SEARCH_TARGET_STATUS_ID 指定時は多めに設定する
            limit = 300;
        } else if ("timeline".equals(tabKey)) {
            limit = TPConfig.saveRecordCountForTimeline;
        } else {
            limit = TPConfig.saveRecordCountWithoutTimeline;
        }
        return limit;
    }

    /**
     * Returns null when no tab id is available or when the fragment ends between steps, and
     * otherwise the record list; it also sets mUnreadDataId and owner.mLastLoadedTime along the
     * way.
     */
    private List<TabRecord> getTabRecords(String paneTitle, FennoRia activity, TimelineFragment owner) {
        long startMsec = System.currentTimeMillis();

        List<TabRecord> list = null;
        String tabKey = mPaneInfo.getTabKey();
        long tabId = owner.getTabIdOrCreate(activity);
        // list is still null at this point, so a tab id of -1 reaches the caller as a null result.
        if (tabId == -1) {
            return list;
        }

        // load unread data id
        mUnreadDataId = MyDatabaseUtil.getUnreadDataId(activity, tabId);
        Logger.info("DBLoadTask: [" + paneTitle + "] loaded unread did [" + mUnreadDataId + "][" + tabId + "] elapsed[{elapsed}ms]", startMsec);

        // The alive check is repeated after each slow step, so a closed fragment stops the work
        // before raw data is loaded for nothing.
        if (!owner.isFragmentAlive()) {
            Logger.info("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return list;
        }

        final int limit = _getLimit(tabKey);
        Logger.debug("DBLoadTask: limit[" + limit + "]");

        // 指定したタブIDに対応するレコードを読み込む
        list = MyDatabaseUtil.getTabRecordList(activity, tabId, tabKey, limit);


        int count = list.size();
        if (count > 0) {
            // tabRecords[0] にレコードの updatedAt が入っている
            owner.mLastLoadedTime = list.get(0).updatedAt;
            Logger.info(" LastLoadedTime updated[" + owner.mLastLoadedTime + "] (CacheFileLoadTask)");
        }

        Logger.info("DBLoadTask: [" + paneTitle + "] loaded tab records [" + tabId + "] elapsed[{elapsed}ms]", startMsec);

        if (!owner.isFragmentAlive()) {
            Logger.info("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        /* 対象カーソルの決定 */
        int loadStartCursor = DBLoadTaskUtil.getLoadStartIndex(list, count, mUnreadDataId);
        Logger.info("DBLoadTask: [" + paneTitle + "] load start cursor[" + loadStartCursor + "] elapsed[{elapsed}ms]", startMsec);

        if (!owner.isFragmentAlive()) {
            Logger.info("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }


        // Only these dids get raw data loaded; when the list is empty the raw-data load is skipped
        // and the maps stay empty.
        List<Long> idList = RawDataUtil.getDidOfFirstNItem(list, loadStartCursor);

        if (idList.size() > 0) {
            long msStart = System.currentTimeMillis();
            // 0: ツイート, 1: DM
            int recordType = 0;
            // recordType keeps its default of 0 for every pane type except the two DM types.
            switch (mPaneInfo.type) {
                case DM:
                case SENT_DM:
                    recordType = 1;
                    break;
            }
            // Raw data lands in the shared maps for onPost to read; countFound is used only in the
            // log.
            int countFound = RawDataUtil.loadRawDataToMap(activity, recordType, idList, mStatusMap, mDMMap);
            Logger.info("realm, DBLoadTask: [" + paneTitle + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + countFound + "items] elapsed[{elapsed}ms]", msStart);
        }

        if (!owner.isFragmentAlive()) {
            Logger.info("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        Logger.info("DBLoadTask: [" + paneTitle + "] loaded [" + mPaneInfo.getTabKey() + "] tabid=[" + tabId + "][" + list.size() + "items] elapsed[{elapsed}ms]", startMsec);

        return list;
    }

    /**
     * Finds the first item in owner.mStatusList whose id equals mUnreadDataId, scrolls to it with
     * a 38 dp offset, stores the index and offset in the owner, and marks every item above it
     * Unread. Example: a match at index 5 marks items 0 to 4 Unread and leaves the rest Read. With
     * no match nothing scrolls, but mLastListViewDataId is still set.
     */
    private void restoreInitialPosition(TimelineFragment owner, String paneTitle) {
        // 保存状態からの復帰
        owner.mLastListViewDataId = mUnreadDataId;
        // A null mSwipeRefreshLayout is taken to mean the view is not yet built, so no scroll is
        // tried.
        if (owner.mSwipeRefreshLayout != null) {
            int size = owner.mStatusList.size();
            for (int i = 0; i < size; i++) {
                ListData item = owner.mStatusList.get(i);
                if (item.getId() == mUnreadDataId) {
                    // 初期選択位置の復帰
                    Logger.debug("[" + paneTitle + "] 初期位置復帰[" + i + "] did=" + mUnreadDataId);
                    final int initialOffset = 38;
                    int offset = MyStringUtil.dpToPx(owner.getActivity(), initialOffset);
                    RecyclerViewUtil.scrollToPositionWithOffset(owner.mRecyclerView, i, offset);

                    owner.mLastListViewY = offset;
                    owner.mLastUnreadItemIndex = i;
                    Logger.debug("[" + paneTitle + "] 未読位置更新[" + (owner.mLastUnreadItemIndex) + "]");

                    // 未読位置までをマークをつける
                    int unreadCount = (owner.mLastUnreadItemIndex - 1);
                    for (int j = 0; j <= unreadCount; j++) {
                        owner.mStatusList.get(j).readStatus = ListData.ReadStatus.Unread;
                    }

                    break;
                }
            }
        } else {
            Logger.error("[" + paneTitle + "] リストビュー生成前のため初期位置復帰不可");
        }
    }

    @Override
    protected List<TabRecord> doInBackgroundFragment(TimelineFragment owner, String... params) {
        List<TabRecord> list = null;

        String paneTitle = (mPaneInfo == null) ? null : mPaneInfo.getDefaultPageTitle(owner.getActivity());

        PerfLogManager.LogItem logItem = PerfLogManager.sInstance.addLogItem(this.getClass().getSimpleName() + ":" + paneTitle, "I");
        try {
            // 多重実行防止
            if (!owner.setDBLoadTaskRunningFlag()) {
                Logger.info("DBLoadTask: [" + paneTitle + "] 多重実行防止のため終了");
                mRefusedByGuard = true;
                return list;
            }

            Logger.info("DBLoadTask: [" + paneTitle + "] start");

            if (mPaneInfo == null) return list;

            FennoRia activity = owner.getFennoRiaActivity();
            if (activity == null) return list;

            // If delayForTabLoad returns false, the task ends with null, which onPost handles the
            // same way as an empty database.
            if (!owner.delayForTabLoad(this.getClass().getSimpleName())) return list;

            if (logItem != null) logItem.addEvent("D");

            list = getTabRecords(paneTitle, activity, owner);
        } finally {
            if (logItem != null) logItem.finish();
        }
        return list;
    }

    @Override
    protected void onPostExecuteWithContextFragment(List<TabRecord> result, Context ownerContext, TimelineFragment owner) {
        // 多重実行防止で終了した場合は、実行中のタスクに任せる
        if (mRefusedByGuard) {
            return;
        }
        String paneTitle = (mPaneInfo == null) ? null : mPaneInfo.getDefaultPageTitle(owner.getActivity());
        // Time since owner.mLastLoadedTime, which getTabRecords set from the first record's
        // updatedAt; integer division truncates, so 90,500 ms logs as 90 sec. It is used only for
        // logging.
        long elapsedMsec = System.currentTimeMillis() - owner.mLastLoadedTime;
        long elapsedSec = elapsedMsec / 1000;

        if(result != null) {
            // ログだけ出す
            Logger.info("DBLoadTask.onPostExecute: [" + paneTitle + "] elapsed[" + elapsedSec + "sec]");
        }

        // The flag has to be released here because this return skips the normal release at the
        // end.
        if (owner.isFragmentDeadOrTwitterUserIdChanged(this)) {
            owner.unsetDBLoadTaskRunningFlag();
            return;
        }

        // DB情報反映
        if (result != null && result.size() != 0) {
            // Items are appended to whatever mStatusList already holds, and mLoadedIdSet skips any
            // did already present, so a duplicate keeps its first item. Every item made here
            // starts as Read; restoreInitialPosition later marks the ones above the unread item.
            long startMsec = System.currentTimeMillis();
            // raw data同士を合成
            for (TabRecord tabrec : result) {
                // rowType 0 is a tweet and 1 a DM, both built from the maps; 2 is a paging row
                // rebuilt from the record itself and is not checked against mLoadedIdSet; any
                // other rowType is skipped.
                switch (tabrec.rowType) {
                    case 0:
                    case 1:
                        // 通常データ

                        // ステータス生成
                        long did = tabrec.did;
                        if (tabrec.rowType == 1) {
                            // DMは mDMMap から取得する
                            DirectMessage dm = mDMMap.get(did);
                            if (!owner.mLoadedIdSet.contains(did)) {
                                DMListData listData = new DMListData(did, dm);
                                listData.readStatus = ListData.ReadStatus.Read;
                                listData.setRecordId(tabrec.rid);
                                owner.mStatusList.add(listData);
                                owner.mLoadedIdSet.add(did);
                            }
                        } else {
                            // TIMELINE
                            Status status = mStatusMap.get(did);
                            if (!owner.mLoadedIdSet.contains(did)) {
                                StatusListData listData = new StatusListData(did, status);
                                listData.readStatus = ListData.ReadStatus.Read;
                                listData.setRecordId(tabrec.rid);
                                owner.mStatusList.add(listData);
                                owner.mLoadedIdSet.add(did);
                            }
                        }
                        break;

                    case 2:
                        PagingListData pagingListData = PagingListData.loadRecordData(tabrec);
                        owner.mStatusList.add(pagingListData);
                        break;
                }
            }

            Logger.info("TwitterObjectFactory: {elapsed}ms [" + result.size() + "objects]", startMsec);

            // ステータスリストからページ情報の更新
            owner.resetLastPager();

            // 前後に余白(スペーサー)を追加する
            owner.addDummySpacer();

            // 表更新
            if (owner.mAdapter != null) {
                // The adapter is refreshed after the spacers are added and before any scroll, so
                // restoreInitialPosition works against the updated list.
                owner.mAdapter.notifyDataSetChanged();
            }

            long searchTargetStatusId = -1L;
            // In MYTWEET search mode the search target replaces the unread id, but only when a
            // record with that did was loaded; otherwise the stored unread id stays.
            if (mPaneInfo != null && mPaneInfo.type == PaneType.MYTWEET) {
                searchTargetStatusId = mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L);
                if (searchTargetStatusId != -1L) {
                    for (TabRecord rec : result) {
                        if (rec.did == searchTargetStatusId) {
                            Logger.debug("found");
                            mUnreadDataId = searchTargetStatusId;
                            break;
                        }
                    }
                }
            }

            // An unread id of -1 means there is no position to restore.
            if (mUnreadDataId >= 0) {
                // 保存状態からの復帰
                Logger.info("DBLoadTask: [" + paneTitle + "] 初期位置復帰 did=" + mUnreadDataId);
                restoreInitialPosition(owner, paneTitle);
            }

            boolean needToAutoLoad = false;
            // searchTargetStatusId is still -1 unless the pane is MYTWEET with the param set, so
            // only that mode turns off auto-load here. Otherwise a TIMELINE pane skips auto-load
            // when TPConfig.autoLoadAtStartup is false, and every other case auto-loads.
            if (searchTargetStatusId != -1L) {
                // MYTWEET + SEARCH_TARGET_STATUS_ID 指定時は自動リロードしない
                needToAutoLoad = false;
                Logger.debug("前後ツイート検索モードなので自動リロードしない(前画面でリロード済)");
            } else {
                // 起動直後の自動ロードパターン
                if (mPaneInfo != null && mPaneInfo.type == PaneType.TIMELINE && !TPConfig.autoLoadAtStartup) {
                    needToAutoLoad = false;
                } else {
                    needToAutoLoad = true;
                }
            }

            // After 300 ms the runnable compares mPositionInViewPager with the activity's current
            // fragment index, so only the page being shown calls onActivatedOnViewPager.
            if (needToAutoLoad) {
                // 既存データ読み込み後、自動ロード
                owner.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FennoRia activity = owner.getFennoRiaActivity();
                        if (activity != null && owner.mPositionInViewPager == activity.getCurrentFragmentIndex()) {
                            owner.onActivatedOnViewPager();
                        } else {
                            Logger.info("カレントタブではないのでオートリロードしない[" + owner.getPaneTitle() + "]");
                        }
                    }
                }, 300);
            }
        } else {
            // 自動リロードを行う
            Logger.info("DBLoadTask: [" + paneTitle + "] done : DBがないので自動ロードする");
            // 少し待ってからリロード
            owner.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!owner.isFragmentAlive()) {
                        Logger.info("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル(3)");
                        return;
                    }
                    // The refreshing indicator is switched on before onRefresh runs; this path is
                    // taken for a null or empty result, after a 100 ms delay.
                    owner.setSwipeRefreshLayoutRefreshing(true);
                    owner.onRefresh();

                }
            }, 100);
        }

        // この画面での準備が完了したことをアクティビティに通知する
        FennoRia activity = owner.getFennoRiaActivity();
        if (activity != null) {
            activity.onFennoRiaPageLoaded();
        }

        owner.mRecyclerView.requestFocus();

        // The running flag is released only after the list is rebuilt and the activity is
        // notified, so any load started before this point is refused by the guard.
        owner.unsetDBLoadTaskRunningFlag();

        // Set last, on both the empty and the non-empty path, but not on the dead-fragment return
        // above.
        owner.mInitialDBLoaded = true;
    }
}
