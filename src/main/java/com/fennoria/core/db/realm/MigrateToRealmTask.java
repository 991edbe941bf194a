/*
 * Copies every row of the SQLite raw_data table into a Realm store that is reset first, then
 * records completion in the default SharedPreferences and runs a follow-up Runnable. onPreExecute
 * shows a non-cancelable horizontal progress dialog. doInBackground reads the cursor and publishes
 * (total, index) pairs, which onProgressUpdate feeds into the dialog, and onPostExecute closes it.
 * The volatile mMigrated flag carries success from the worker thread to onPostExecute and is set
 * only when the copy loop finishes without an escaping exception. The follow-up Runnable runs
 * whether or not the migration succeeded.
 */
package com.fennoria.core.db.realm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.realm.RORawData;
import com.fennoria.domain.Stats;

import io.realm.exceptions.RealmException;
import io.realm.Realm;

import jp.quasatro.util.ProgressAsyncTask;
import jp.quasatro.util.Logger;

public class MigrateToRealmTask extends ProgressAsyncTask<Void, Integer, Void> {
    private final Context mContext;
    private final Runnable mAfterLogic;
    /**
     * Written on the background thread and read in onPostExecute on the UI thread; volatile makes
     * that write visible across the two threads.
     */
    private volatile boolean mMigrated;

    public MigrateToRealmTask(Context context, Runnable afterLogic) {
        mContext = context;
        mAfterLogic = afterLogic;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final Context context = mContext;
        long start = System.currentTimeMillis();
        try {
            {
                // Matched by Stats.incClosedDBAccessCount in the finally block below, which runs
                // on every exit path of this try, including a caught OutOfMemoryError.
                Stats.sDBAccessingCount++;
            }

            // 一旦既存データを削除
            MyRawDataRealm.deleteRealmFile(context);

            Logger.debugElapsed("realm, deleteRealm: [{elapsed}ms]", start);

            MyRawDataRealm.runWithRealmInstance(context, new MyRawDataRealm.RunnableWithRealmInstance<Void>() {
                @Override
                public Void run(Realm realmIns) {
                    Logger.trace("beginTransaction");

                    final SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

                    // The query has no placeholders, hence the empty argument array; the column
                    // indexes 0 to 4 read in the loop follow this SELECT order.
                    Cursor cursor = db.rawQuery("SELECT row_type, did, json, created_at, updated_at FROM raw_data", new String[]{});
                    // The loop calls moveToNext once per iteration, so the cursor position tracks
                    // i. With an empty table count is 0, the loop body never runs and prefAddCount
                    // stays 0.
                    cursor.moveToFirst();

                    // count
                    final int count = cursor.getCount();

                    // Replaces the placeholder maximum of 5 set in onPreExecute with the real row
                    // count.
                    publishProgress(count, 0);

                    // 50件ずつcommitしながらinsert
                    int prefAddCount = 0;
                    try {
                        // prefAddCount counts records added since the last b() call. b() is called
                        // whenever it is 0, and c() is called when it has reached 50 before the
                        // next row and once more after the loop for any remainder. For example,
                        // with count 120, c() runs at i=50, at i=100 and after the loop for the
                        // last 20 rows.
                        for (int i = 0; i < count; ++i) {
                            // 50件ごとにcommit
                            if (prefAddCount >= 50) {
                                realmIns.c();

                                Logger.trace("commit[" + i + "/" + count + "]");

                                prefAddCount = 0;
                            }

                            final int rowType = cursor.getInt(0);
                            final long did = cursor.getLong(1);
                            final String json = cursor.getString(2);
                            final long createdAt = cursor.getLong(3);
                            final long updatedAt = cursor.getLong(4);

                            try {
                                // begin
                                if (prefAddCount == 0) {
                                    realmIns.b();
                                }

                                // A RealmException here, in setRawDataFields or in b() is logged
                                // and the row is skipped without incrementing prefAddCount, so the
                                // loop continues with the next row.
                                RORawData realmRecord = realmIns.a(RORawData.class);
                                MyRawDataRealm.setRawDataFields(realmRecord, rowType, did, json, createdAt, updatedAt);

                                prefAddCount++;

                            } catch (RealmException e) {
                                Logger.error(e);
                            }

                            // Reports index i rather than i+1, so the bar reaches count only
                            // through the publish after the loop.
                            publishProgress(count, i);

                            // 次へ
                            cursor.moveToNext();
                        }
                        cursor.close();

                        Logger.trace("commit[" + count + "/" + count + "]");

                        // 残りがあればcommit
                        if (prefAddCount > 0) {
                            realmIns.c();
                        }
                    } catch (RuntimeException e) {
                        // On any RuntimeException or Error from the loop, d() is called on the
                        // Realm instance and the callback returns early. mMigrated then stays
                        // false, so onPostExecute writes no preference flag.
                        realmIns.d();
                        Logger.error(e);
                        return null;
                    } catch (Error e) {
                        realmIns.d();
                        Logger.error(e);
                        return null;
                    }

                    publishProgress(count, count);

                    // Reached only after the loop and the trailing c() call both complete.
                    mMigrated = true;

                    Logger.debugElapsed("realm, commit: count[" + count + "] [{elapsed}ms]", start);

                    Logger.debugElapsed("realm, query: count[" + realmIns.b(RORawData.class).d() + "][{elapsed}ms]", start);

                    return null;
                }
            });
        } catch (OutOfMemoryError e) {
            Logger.error(e);
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        myCloseProgressDialog();

        // Realmへのデータ移行完了を示すフラグを立てる
        if (mMigrated) {
            // Stores 1 under RealmMigrationStatus; apply() writes the value to disk
            // asynchronously.
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("RealmMigrationStatus", 1);
            editor.apply();
        }

        // call next logic
        mAfterLogic.run();

        super.onPostExecute(aVoid);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPreExecute() {
        // A dialog is built only when the inherited mDialog is null, so an existing dialog is
        // reused unchanged.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Updating...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // Placeholder maximum, overwritten by the first progress publish in doInBackground.
            mDialog.setMax(5);
            mDialog.setIndeterminate(false);

            mDialog.setCancelable(false);

            mDialog.show();
        }

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Each publish in doInBackground passes (total, current); calls with fewer than two values
        // leave the dialog untouched.
        if (progress.length >= 2) {
            mDialog.setMax(progress[0]);
            mDialog.setProgress(progress[1]);
        }

        super.onProgressUpdate(progress);
    }
}
