/*
 * Loads the stored direct-message thread list for one pane from the local database. It then either
 * hands the list to the fragment or starts a network refresh when nothing is stored. The
 * background step takes the fragment's DB-load running flag, waits for tab loading, resolves the
 * received and sent tab ids, purges rows lacking a target user id, reads the merged thread list
 * and preloads raw data into mDMMap. The post step either schedules a refresh for a null or empty
 * list or reflects the list together with mDMMap. In the paths where this task took the flag, it
 * clears that flag at the end.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.core.db.MessageDBUtil;
import com.fennoria.core.db.MessageThreadItem;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.util.PerfLogManager;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.MessageThreadListFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.a.h;

import twitter4a.f;

public class DBLoadTaskForMessageThreadList extends MyTwitterAsyncTaskFragment<String, Void, List<MessageThreadItem>, MessageThreadListFragment> {

    // indexではなくIDに対するmapにする
    // key = Did, value = Twitter4Jオブジェクト
    @SuppressLint("UseSparseArrays")
    final HashMap<Long, f> mDMMap = new HashMap<Long, f>();

    // パン情報
    private final PaneInfo mPaneInfo;

    // true once this task has set the running flag on the fragment
    private volatile boolean mRunningFlagSet = false;

    /**
     * paneInfo may be null; the background step then returns null after taking the flag, and the
     * post step turns that null into an automatic refresh. The context argument is not kept.
     */
    public DBLoadTaskForMessageThreadList(MessageThreadListFragment fragment, Context context, PaneInfo paneInfo) {
        super(fragment);

        mPaneInfo = paneInfo;
    }

    @Override
    protected List<MessageThreadItem> doInBackgroundFragment(MessageThreadListFragment fragment, String... params) {
        // Without pane info tabName stays null, and string concatenation then puts "null" into the
        // messages and the perf log key.
        String tabName = null;
        if (mPaneInfo != null) {
            tabName = mPaneInfo.getDefaultPageTitle(fragment.getActivity());
        }
        PerfLogManager.LogItem logItem = PerfLogManager.sInstance.addLogItem(getClass().getSimpleName() + ":" + tabName, "I");

        // The try/finally makes logItem.finish run on every return path, including each early
        // null.
        try {
            // 多重実行防止(DBからの読み込み競合(重複)を防止する)
            if (!fragment.setDBLoadTaskRunningFlag()) {
                h.a("DBLoadTaskForMessageThreadList: [" + tabName + "] 多重実行防止のため終了");
                return null;
            }

            mRunningFlagSet = true;

            h.a("DBLoadTaskForMessageThreadList: [" + tabName + "] start");

            // This check comes after the running flag is set. onPostExecuteWithContextFragment
            // unsets the flag for every result of a task that set it, including null.
            if (mPaneInfo == null) {
                return null;
            }

            FennoRia activity = fragment.getFennoRiaActivity();
            if (activity == null) {
                return null;
            }

            // タブ読み込みのための待機
            if (!fragment.delayForTabLoad(getClass().getSimpleName())) {
                return null;
            }

            // 開始のログを記録
            if (logItem != null) {
                logItem.addEvent("D");
            }

            ////////////////////////////////////
            // 以下DB関連の処理
            return getTabRecords(tabName, activity, fragment);
        } finally {
            if (logItem != null) {
                logItem.finish();
            }
        }
    }

    /**
     * Returns the thread list read from both DM tabs, or null when the fragment is no longer alive
     * after the read or after the raw-data preload.
     */
    private List<MessageThreadItem> getTabRecords(String tabName, FennoRia activity, MessageThreadListFragment fragment) {
        long startTime = System.currentTimeMillis();

        // 以下DB関連の処理

        Stats.sDBAccessingCount++;
        try {
            // DB取得
            SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);

            // DMの場合 :
            // 1.受信と送信の2つをIDを指定して取得
            // 2.マージ
            long tabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "dm");
            long tabId2 = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "sent_dm");

            // 旧形式のレコードを削除
            deleteOldDMRecordsForMigration(db, tabId, tabId2, fragment);
            h.a("DBLoadTaskForMessageThreadList: [" + tabName + "] deleteOldDMRecords elapsed[{elapsed}ms]", startTime);

            // 新形式でDB読み込み
            List<MessageThreadItem> dmList = MessageDBUtil.getMessageThreadList(
                    mContextRef.get(),
                    tabId,
                    tabId2
            );

            h.a("DBLoadTaskForMessageThreadList: [" + tabName + "] loaded tab records, elapsed[{elapsed}ms]", startTime);

            // チェック
            if (!fragment.isFragmentAlive()) {
                h.a("DBLoadTaskForMessageThreadList: [" + tabName + "] Fragment終了済みのためキャンセル");
                return null;
            }

            // リストの最上位/最下位のうち、取得済み生データとして保持すべきｎ件分だけ生データを強制ロードする
            ArrayList<Long> loadTargetDataIdList = RawDataUtil.getDidOfFirstNItem(dmList, 0);
            // Raw data is loaded only when at least one id came back; loadCount is used only in
            // the message below.
            if (loadTargetDataIdList.size() > 0) {
                int loadCount = RawDataUtil.loadRawDataToMap(activity, 1, loadTargetDataIdList, null, mDMMap);
                h.a("DBLoadTask: [" + tabName + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + loadCount + "items] elapsed[{elapsed}ms]", startTime);
            }

            // チェック
            if (!fragment.isFragmentAlive()) {
                h.a("DBLoadTask: [" + tabName + "] Fragment終了済みのためキャンセル");
                return null;
            }

            h.a("DBLoadTaskForMessageThreadList: [" + tabName + "] loaded [" + mPaneInfo.getTabKey() + "] [" + dmList.size() + "items] elapsed[{elapsed}ms]", startTime);
            return dmList;
        } finally {
            Stats.incClosedDBAccessCount();
        }
    }

    /**
     * Runs for every result, but acts only when this task set the running flag, so it never clears
     * a flag another task holds.
     */
    @Override
    protected void onPostExecuteWithContextFragment(List<MessageThreadItem> result, Context context, MessageThreadListFragment fragment) {
        // 読み込み完了

        // The flag is held by another task; leave it and its result handling to that task.
        if (!mRunningFlagSet) {
            return;
        }

        String tabName = null;
        if (mPaneInfo != null) {
            tabName = mPaneInfo.getDefaultPageTitle(fragment.getActivity());
        }
        // Whole seconds since the fragment's mLastLoadedTime by integer division, e.g. a 4,500 ms
        // gap gives 4.
        long elapsed = (System.currentTimeMillis() - fragment.mLastLoadedTime) / 1000;
        if (result != null) {
            h.a("DBLoadTaskForMessageThreadList.onPostExecute: [" + tabName + "] elapsed[" + elapsed + "sec]");
        }
        // すでにActivityが消えていたりログアウトしていたら何もしない
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            fragment.unsetDBLoadTaskRunningFlag();
            return;
        }
        // Null and empty are both treated as "no stored data" and lead to a network refresh after
        // 100 ms. Null also covers every early return in the background step after the flag is set.
        if (result == null || result.size() == 0) {
            // DBがないので自動でリロード
            h.a("DBLoadTaskForMessageThreadList: [" + tabName + "] done : DBがないので自動ロードする");

            // 0.1秒後にリロード
            final String paneTitle = tabName;
            // The alive check is repeated inside the runnable because the fragment can end during
            // the 100 ms delay.
            fragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!fragment.isFragmentAlive()) {
                        h.a("DBLoadTaskForMessageThreadList: [" + paneTitle + "] Fragment終了済みのためキャンセル(3)");
                    } else {
                        fragment.setSwipeRefreshLayoutRefreshing(true);
                        fragment.onRefresh();
                    }
                }
            }, 100);
        } else {
            // リストに反映
            fragment.reflectNewDataToList(result, true, mDMMap);

            // 遅延アクティベートを行う
            fragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FennoRia activity = fragment.getFennoRiaActivity();
                    // After 300 ms, activation runs only when this fragment's ViewPager position
                    // equals the activity's current index; a null activity also skips it.
                    if (activity == null || fragment.mPositionInViewPager != activity.getCurrentFragmentIndex()) {
                        h.a("カレントタブではないのでオートリロードしない[" + fragment.getPaneTitle() + "]");

                    } else {
                        // カレントタブのみリロード
                        fragment.onActivatedOnViewPager();
                    }
                }
            }, 300);
        }

        // ページ読み込み完了を通知
        FennoRia activity = fragment.getFennoRiaActivity();
        // This notice, the flag clearing and mInitialDBLoaded all run at once in both branches,
        // before either delayed runnable fires.
        if (activity != null) {
            activity.onFennoRiaPageLoaded();
        }

        // 多重実行防止フラグOFF
        fragment.unsetDBLoadTaskRunningFlag();

        // フラグセット
        fragment.mInitialDBLoaded = true;
    }

    /**
     * Does nothing when the fragment's mTabAccountId is 0. Each tab is counted first and the
     * DELETE runs only on a positive count. For example, 3 NULL rows in the received tab and 0 in
     * the sent tab delete from the received tab only.
     */
    private void deleteOldDMRecordsForMigration(SQLiteDatabase db, long receivedDmTabId, long sentTabId, MessageThreadListFragment fragment) {
        h.a("DBLoadTaskForMessageThreadList.deleteOldDMRecords: start");

        long boardId = fragment.mTabAccountId;
        if (boardId == 0) {
            return;
        }

        // 形式が古く、「送信相手のTwitterユーザーID」が入っていないレコードを削除する
        {
            String countSql = "SELECT count(rid) FROM tab_record WHERE tabid=? AND target_user_id IS NULL";
            String[] args = {String.valueOf(receivedDmTabId)};
            int count = SQLiteUtil.getIntVal(db, countSql, args, 0);
            h.a("DBLoadTaskForMessageThreadList.deleteOldDMRecords: null records on DM[" + count + "]");
            if (count > 0) {
                String sql = "DELETE FROM tab_record WHERE tabid=? AND target_user_id IS NULL";
                db.execSQL(sql, new Object[]{receivedDmTabId});
            }
        }
        {
            String countSql = "SELECT count(rid) FROM tab_record WHERE tabid=? AND target_user_id IS NULL";
            String[] args = {String.valueOf(sentTabId)};
            int count = SQLiteUtil.getIntVal(db, countSql, args, 0);
            h.a("DBLoadTaskForMessageThreadList.deleteOldDMRecords: null records on SentDM[" + count + "]");
            if (count > 0) {
                String sql = "DELETE FROM tab_record WHERE tabid=? AND target_user_id IS NULL";
                db.execSQL(sql, new Object[]{sentTabId});
            }
        }
    }

}
