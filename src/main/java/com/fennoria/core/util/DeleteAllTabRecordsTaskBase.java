/*
 * Wipes stored tab data in three stages on a background thread. First the Realm file is deleted,
 * then every raw_data row is removed in one transaction, then every tab_record and
 * account_tab_info row is removed in a second transaction on the main database. onPreExecute shows
 * a non-cancelable horizontal progress dialog. doInBackground publishes steps 1 to 10 as
 * (progress, max) pairs, onProgressUpdate applies them to the dialog, and onPostExecute closes it.
 */
package com.fennoria.core.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.sqlite.MyRawDataSQLite;
import com.fennoria.domain.Stats;

import jp.quasatro.util.Logger;
import jp.quasatro.util.ParallelAsyncTask;

/**
 * 全タブレコード削除タスク
 */
public abstract class DeleteAllTabRecordsTaskBase extends ParallelAsyncTask<Void, Integer, Void> {
    protected final Context mContext;

    public DeleteAllTabRecordsTaskBase(Context context) {
        mContext = context;
    }

    /**
     * Total step count; it matches the last publishProgress value so the bar reaches full.
     */
    private static final int PROGRESS_MAX = 10;


    @Override
    protected Void doInBackground(Void... params) {
        long now = System.currentTimeMillis();

        try {
            // Incremented here and balanced by incClosedDBAccessCount in finally, which also runs
            // on early returns and errors.
            Stats.sDBAccessingCount++;

            publishProgress(1, PROGRESS_MAX);
            MyRawDataRealm.deleteRealmFile(mContext);
            // Every elapsed log measures from the same start time, so the figures are cumulative.
            Logger.logElapsed("realm, deleteRealm: [{elapsed}ms]", now);


            publishProgress(2, PROGRESS_MAX);
            {
                // raw_dataテーブルの全レコード削除
                SQLiteDatabase db_w_raw = MyRawDataSQLite.getWritableDatabaseWithRetry(mContext);
                // Returning here skips both table wipes even though the Realm file is already
                // gone; the finally block still runs.
                if (db_w_raw == null) {
                    return null;
                }
                SQLiteUtil.beginTransactionNonExclusive(db_w_raw);
                try {
                    // 全レコード削除
                    int numRecords = db_w_raw.delete("raw_data", null, null);
                    Logger.verbose("deleted raw_data[" + numRecords + "]");

                    publishProgress(3, PROGRESS_MAX);

                    db_w_raw.setTransactionSuccessful();

                    publishProgress(4, PROGRESS_MAX);
                } finally {
                    // If setTransactionSuccessful was not reached, for example because delete
                    // threw, endTransaction rolls the deletion back.
                    db_w_raw.endTransaction();
                }
            }


            Logger.logElapsed("delete raw_data db: [{elapsed}ms]", now);
            publishProgress(5, PROGRESS_MAX);
            {
                // 主データベースを更新
                SQLiteDatabase db_w = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
                if (db_w == null) {
                    return null;
                }
                // Both tables are cleared inside one transaction, so either both deletions commit
                // or neither does.
                SQLiteUtil.beginTransactionNonExclusive(db_w);
                try {
                    publishProgress(6, PROGRESS_MAX);
                    {
                        // 全レコード削除
                        int numTabRecords = db_w.delete("tab_record", null, null);
                        Logger.verbose("deleted tab_record[" + numTabRecords + "]");
                    }
                    publishProgress(7, PROGRESS_MAX);
                    {
                        // 全レコード削除
                        int numTabInfoRecords = db_w.delete("account_tab_info", null, null);
                        Logger.verbose("deleted account_tab_info[" + numTabInfoRecords + "]");
                    }

                    publishProgress(8, PROGRESS_MAX);
                    db_w.setTransactionSuccessful();

                    publishProgress(9, PROGRESS_MAX);
                } finally {
                    db_w.endTransaction();
                }
            }

            publishProgress(10, PROGRESS_MAX);
            Logger.logElapsed("realm, deleted [{elapsed}ms]", now);
        } catch (OutOfMemoryError e) {
            Logger.exception(e);
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void arg) {
        myCloseProgressDialog();

        super.onPostExecute(arg);
    }

    @Override
    protected void onPreExecute() {
        // Skips building the dialog if one already exists.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Updating...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(PROGRESS_MAX);
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }
        super.onPreExecute();
    }

    /**
     * Expects values as (progress, max); calls with fewer than two values leave the dialog
     * unchanged.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // values は (進捗, 最大値) の順
        if (values.length >= 2) {
            mDialog.setMax(values[1]);
            mDialog.setProgress(values[0]);
        }

        super.onProgressUpdate(values);
    }
}
