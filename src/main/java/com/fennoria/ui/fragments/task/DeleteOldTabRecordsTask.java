/*
 * After a 3-second pause, trims one timeline tab's stored records. It deletes the tab_record rows
 * of mTabId whose did is below the data id of the fragment's last list item, then calls
 * RawDataUtil to remove raw data it selects as old and unrelated. The static sRunning flag, shared
 * by every instance, is set once an activity is found and cleared in onPostExecute.
 */
package com.fennoria.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.SystemClock;
import android.support.v4.app.i;

import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

public class DeleteOldTabRecordsTask extends g<Void, Void, Void> {
    private final TimelineFragment mFragment;

    private final int mTabRecordCount; // for log
    private final long mTabId;
    /**
     * Static, so one flag covers all instances; the early returns in doInBackground leave it set
     * until onPostExecute clears it.
     */
    static public boolean sRunning = false;

    public DeleteOldTabRecordsTask(TimelineFragment fragment, int tabRecordCount, long tabId) {
        mFragment = fragment;
        mTabRecordCount = tabRecordCount;
        mTabId = tabId;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // 少し待ってから実行する
        SystemClock.sleep(3000);

        // The activity is read after the pause, so a fragment detached meanwhile aborts here
        // before sRunning is set.
        i activity = mFragment.getActivity();
        if (activity == null) {
            h.a("DeleteOldTabRecordsTask: abort");
            return null;
        }
        sRunning = true;
        long lastDataId = mFragment.getLastListViewItemDataId();
        // -1 stands for no data or an invalid id; nothing is deleted in that case.
        if (lastDataId == -1) {
            // データが無かったり不正なid
            h.d("DeleteOldTabRecordsTask: no data or invalid id");
            return null;
        }

        h.a("DeleteOldTabRecordsTask: last data[" + lastDataId + "]");


        h.a("DeleteOldTabRecordsTask: start");
        long startTime = System.currentTimeMillis();

        // 以下DB関連の処理
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
        if (db == null) {
            return null;
        }
        Stats.sDBAccessingCount++;
        // Only disk I/O and corruption errors are caught; any other exception leaves the method
        // after the finally has counted the access closed.
        try {
            // ロードで取得済みの一番下のdidより小さいもののみを削除対象とする

            // (1) tab_record データを削除
            {
                // Only rows of this tab are removed: with lastDataId 1000, a did of 999 is deleted
                // while 1000 and above are kept.
                int count = db.delete("tab_record", "tabid=? AND did < ?", new String[]{"" + mTabId, String.valueOf(lastDataId)});
                h.a(" DeleteOldTabRecordsTask: tab_record deleted (" + count + ")  [{elapsed}ms]", startTime);
            }

            // (2) 古く関連のない raw_data を削除
            RawDataUtil.doRemoveOldAndNotRelatedRawData(activity, db);
            h.a(" DeleteOldTabRecordsTask: raw_data deleted [{elapsed}ms]", startTime);

            h.a("DeleteOldTabRecordsTask: end [{elapsed}ms]", startTime);
        } catch (SQLiteDiskIOException e) {
            h.b(e);
        } catch (SQLiteDatabaseCorruptException e) {
            h.b(e);
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Cleared for every result, including the early null returns.
        sRunning = false;
    }
}
