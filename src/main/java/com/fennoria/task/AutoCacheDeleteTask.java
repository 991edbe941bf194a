/*
 * Background task that deletes stale cache files and old tab data. doInBackground waits half a
 * second and proceeds only if the context is still reachable. It then sets a static running flag
 * and asks CacheFileDeleteDelegate to clear several cache locations, passing the start time and
 * the configured auto-delete age. It also removes old tabs from the database and stores the last
 * run time. onPostExecute and onCancelled clear the flag, which is read and written through the
 * Companion singleton.
 */
package com.fennoria.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.fennoria.PaneInfo;
import com.fennoria.PaneInfoFactory;
import com.fennoria.main_usecase_api.CacheFileDeleteDelegate;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.AutoCacheDelete;
import com.fennoria.domain.Stats;

import d.a.c_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.quasatro.util.Logger;
import jp.quasatro.util.MyAsyncTask;

public final class AutoCacheDeleteTask extends MyAsyncTask<Void, Void, Void> {

    /**
     * タスク実行中か
     */
    private static boolean sRunning;

    public static final Companion Companion = new Companion();

    private final WeakReference<Context> mContextRef;

    public AutoCacheDeleteTask(Context context) {

        this.mContextRef = new WeakReference<>(context);
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // Captured before the 500 ms sleep, so the logged elapsed time includes that wait; the
        // same moment is passed to the delegate.
        long nowTime = System.currentTimeMillis();
        // 少し待ってから開始する
        SystemClock.sleep(500);
        Context context = this.mContextRef.get();
        // If the context was collected during the wait, nothing is deleted and the running flag is
        // left unchanged.
        if (context != null) {
            Companion.setSRunning(true);
            CacheFileDeleteDelegate delegate = new CacheFileDeleteDelegate(context, nowTime, AutoCacheDelete.INSTANCE.getAUTO_CACHE_DELETE_TIME(), true);
            delegate.deleteInternalStorageAppImageCacheFiles();
            delegate.deleteInternalStorageAppCacheFiles();
            delegate.deleteInternalCacheFiles();
            // The old-version directory cleanup runs only when c_2.a returns true for the external
            // storage write permission string.
            if (c_2.a(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                delegate.deleteOldVersionInternalStorageDirectoryFiles();
            }
            Companion.deleteOldTabData(context);
            SharedPreferences pref = PrefUtil.getSharedPreferences(context);
            // Saved only after every deletion above has returned; an exception earlier skips it.
            AutoCacheDelete.INSTANCE.saveLastAutoCacheDeleteTime(pref);
            Logger.info("[{elapsed}ms] auto delete: done", nowTime);
        }
        return null;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        Companion.setSRunning(false);
    }

    @Override
    protected final void onPostExecute(Void result) {
        super.onPostExecute(result);
        Companion.setSRunning(false);
    }

    public static final class Companion {
        public final boolean getSRunning() {
            return sRunning;
        }

        public final void setSRunning(boolean z) {
            sRunning = z;
        }

        private Companion() {
        }

        /**
         * Deletes the current account's mytweet_ and favorite_ tabs that are older than the
         * cutoff, together with their tab_record rows. Tabs listed in the saved home pane layout
         * are kept. Everything runs in one non-exclusive transaction, committed only if the delete
         * loop finishes.
         */
        public final void deleteOldTabData(Context context) {

            long nowTime = System.currentTimeMillis();

            // Paired with incClosedDBAccessCount both on the failed-open return and in the finally
            // block.
            Stats.sDBAccessingCount++;
            SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
            if (db == null) {
                Stats.incClosedDBAccessCount();
                return;
            }

            SQLiteUtil.beginTransactionNonExclusive(db);
            try {
                // 指定時間以上経過したデータを削除する
                ArrayList<Long> tabidList = new ArrayList<>();

                SharedPreferences pref = PrefUtil.getSharedPreferences(context);
                if (pref == null) {
                    // Returning here skips setTransactionSuccessful, so the finally block ends the
                    // transaction without committing.
                    return;
                }
                // Uses account id 0 when no current user is stored.
                long currentAccountId = pref.getLong("TwitterUserId", 0L);

                {
                    // 作成から3日以上経過した mytweet/favorite タブを対象にする
                    Cursor c = db.rawQuery(
                            "SELECT tabid FROM account_tab_info WHERE (tab_key LIKE 'mytweet_%' OR tab_key LIKE 'favorite_%') AND created_at < ? AND account_id=?",
                            new String[]{"" + (System.currentTimeMillis() - 259200000L), "" + currentAccountId});
                    // The cutoff is now minus 259,200,000 ms (72 hours), so a tab created 4 days
                    // ago is listed. The loop reads exactly getCount rows, starting from the
                    // first.
                    c.moveToFirst();
                    int len = c.getCount();

                    tabidList.ensureCapacity(len);

                    Logger.debug("deleteOldTabData: found tabid count [" + len + "]");
                    for (int i = 0; i < len; i++) {
                        long tabid = c.getLong(0);
                        tabidList.add(tabid);
                        Logger.debug(" deleteOldTabData: tabid [" + tabid + "]");

                        c.moveToNext();
                    }
                    c.close();
                }

                // ホームタブに登録されているものは削除しない
                Set<Long> homeTabidSet = new HashSet<>();
                // The home pane layout is stored per account under HomePaneinfoJson_ plus the id;
                // when it is absent, no tab is protected.
                String homePaneinfoJson = pref.getString("HomePaneinfoJson_" + currentAccountId, null);
                if (homePaneinfoJson != null) {
                    ArrayList<PaneInfo> paneinfoList = new ArrayList<>();
                    PaneInfoFactory.loadFromJson(paneinfoList, homePaneinfoJson);
                    for (PaneInfo pi : paneinfoList) {

                        String tab_key = pi.getTabKey();
                        if (tab_key != null) {
                            long tabid = MyDatabaseUtil.getTabId(db, currentAccountId, tab_key);
                            // Only non-negative ids returned by getTabId are added to the
                            // protected set.
                            if (tabid >= 0) {
                                homeTabidSet.add(tabid);
                            }

                            Logger.debug(" ホームタブ tabid[" + tabid + "][" + pi.getDefaultPageTitle(context) + "]");
                        }
                    }
                }

                // tab_record データの削除
                int totalTabRecordDeleteCount = 0;
                int totalAccountTabInfoDeleteCount = 0;
                // Example: listed tabids {5, 8} with 8 in the home set delete only tab 5's
                // tab_record rows and its account_tab_info row.
                for (long tabid : tabidList) {
                    if (homeTabidSet.contains(tabid)) {
                        Logger.debug("deleteOldTabData: ホームタブに含まれるので削除しない [" + tabid + "]");
                        continue;
                    }

                    int deleteCount = db.delete("tab_record", "tabid=?", new String[]{"" + tabid});
                    totalTabRecordDeleteCount += deleteCount;

                    // タブそのものの削除
                    deleteCount = db.delete("account_tab_info", "tabid=?", new String[]{"" + tabid});
                    totalAccountTabInfoDeleteCount += deleteCount;
                }
                Logger.debug("deleteOldTabData: deleted tab_record[" + totalTabRecordDeleteCount + "], account_tab_info[" + totalAccountTabInfoDeleteCount + "]");

                db.setTransactionSuccessful();

            } finally {
                // If setTransactionSuccessful was not reached, for example after an exception or
                // the early return, this rolls back every delete.
                db.endTransaction();

                Stats.incClosedDBAccessCount();
            }

            Logger.debug("deleteOldTabData: done [{elapsed}ms]", nowTime);
        }

    }
}
