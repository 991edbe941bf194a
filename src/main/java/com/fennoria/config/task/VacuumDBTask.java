/*
 * Shrinks the app's storage in a background task after the user confirms it. The confirm dialog
 * starts the task. onPreExecute shows a five-step progress bar, and doInBackground clears SQLite
 * raw data, removes old Realm raw data, vacuums the database and compacts the Realm file,
 * publishing steps 1 to 5 along the way. It returns a text report of file sizes before and after.
 * onPostExecute closes the progress dialog and shows the report. It shows nothing if the database
 * could not be opened.
 */
package com.fennoria.config.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.config.R;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.util.CoreBridge;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.realm.MyRawDataRealm;

import java.io.File;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.AppLog;
import jp.quasatro.util.DebugSettings;
import jp.quasatro.util.MyAsyncTask;

public class VacuumDBTask extends MyAsyncTask<Void, Integer, String> {
    private final Context mContext;

    public VacuumDBTask(Context context) {
        mContext = context;
    }

    /**
     * Shows OK/Cancel. Only OK starts the task, using the activity as its context so dialogs can
     * attach to it.
     */
    public static void showVacuumDBTaskConfirmDialog(final Activity activity) {
        DialogHelper.Builder alert = new DialogHelper.Builder(activity);
        alert.setTitle(R.string.config_vacuum_db);
        alert.setMessage(R.string.config_vacuum_db_confirm_message);
        alert.setPositiveButton(
                R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new VacuumDBTask(activity).parallelExecute();
                    }
                }
        );
        alert.setNegativeButton(R.string.common_cancel, null);
        alert.create().show();
    }

    @Override
    protected String doInBackground(Void... params) {

        // Every elapsed log below measures from this single start, so the times are cumulative.
        long t = System.currentTimeMillis();

        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        // A null result makes onPostExecute skip the report dialog, but it still closes the
        // progress dialog.
        if (db == null) {
            return null;
        }

        String log = "";
        final long beforeFileSize = new File(db.getPath()).length();


        // 手順1：SQLiteからのRawData削除
        publishProgress(1);
        // A null where clause deletes every row in raw_data and returns how many were removed.
        int deleteCount = db.delete("raw_data", null, null);
        AppLog.debugElapsed("CacheDeleteTask: SQLite raw_data deleted [" + deleteCount + "] [{elapsed}ms]", t);


        // 手順2：古い・関連しないRawDataの削除
        publishProgress(2);
        // The cleanup always runs, but its log text is added to the report only in debug mode.
        final String rawDataLog = RawDataUtil.doRemoveOldAndNotRelatedRawData(mContext, db);
        if (DebugSettings.debugMode) {
            log += rawDataLog + "\n";
        }
        AppLog.debugElapsed("CacheDeleteTask: Realm raw_data deleted [{elapsed}ms]", t);


        // 手順3：データベースのvacuum
        publishProgress(3);
        SQLiteUtil.doVacuum(db);
        AppLog.debugElapsed("CacheDeleteTask: vacuum done [{elapsed}ms]", t);


        log += "Cleared";


        final long afterFileSize = new File(db.getPath()).length();
        log += "\n\n";
        log += "SQLite DB Size: " + (beforeFileSize/1024) + "KB -> " + (afterFileSize/1024) + "KB\n";

        // Example: 2,097,152 bytes before and 524,288 after gives 75.0, shown as "75% reduced". A
        // zero-byte file gives NaN, which the int cast turns into 0. The KB figures above truncate
        // through integer division.
        final double reducedRatio = (beforeFileSize - afterFileSize) * 100.0 / beforeFileSize;
        log += "(" + (int)reducedRatio + "% reduced)\n";


        //////////////////////////////////////////////////////////////////////////////////////////
        // realm のデータ容量削減処理
        //////////////////////////////////////////////////////////////////////////////////////////
        publishProgress(4);

        // Sizes are read before and after compaction so the report can show the Realm saving the
        // same way as SQLite.
        final long beforeRealmFileSize = MyRawDataRealm.getRealmFileSize(mContext);
        MyRawDataRealm.compactRealmFile(mContext);
        final long afterRealmFileSize = MyRawDataRealm.getRealmFileSize(mContext);

        log += "Realm DB Size: " + (beforeRealmFileSize / 1024) + "KB -> " + (afterRealmFileSize / 1024) + "KB\n";
        final double reducedRealmRatio = (beforeRealmFileSize - afterRealmFileSize) * 100.0 / beforeRealmFileSize;
        log += "(" + (int) reducedRealmRatio + "% reduced)\n";

        // Step 5 equals the dialog maximum, so the bar ends full.
        publishProgress(5);


        return log;
    }

    @Override
    protected void onPostExecute(String result) {
        // Closing the progress dialog before building the report keeps the two dialogs from
        // stacking.
        myCloseProgressDialog();     // 先に閉じる

        final Context context = mContext;
        if (result != null) {
            DialogHelper.Builder alert = new DialogHelper.Builder(context);
            alert.setMessageText(result);
            alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Finishes the screen only when it is the data management activity. Any other
                    // context stays open.
                    if (CoreBridge.isDataManagementActivityInstance(context)) {
                        ((Activity) context).finish();    // finish this activity
                    }
                }
            });
            alert.show();
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // mDialog comes from the base task. This check avoids creating a second dialog if one
        // already exists.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Cleaning...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum of 5 matches the five publishProgress steps in doInBackground.
            mDialog.setMax(5);
            mDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it while files are being rewritten.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Shows only the first value published.
        if (values.length > 0) {
            mDialog.setProgress(values[0]);
        }
        super.onProgressUpdate(values);
    }
}
