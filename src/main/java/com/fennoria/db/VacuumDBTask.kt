/*
 * Deletes cached raw data from SQLite and Realm, vacuums the SQLite file and compacts the Realm
 * file on a background thread, then shows the before and after sizes in a dialog. Progress moves
 * through five steps, matching the maximum of 5 given to the progress dialog created in
 * onPreExecute. The context is held weakly. If it is gone, or no writable database is available,
 * doInBackground returns null and onPostExecute shows nothing.
 */
package com.fennoria.db

import android.app.Activity
import android.content.Context
import com.fennoria.db.realm.MyRawDataRealm
import java.io.File
import java.lang.ref.WeakReference
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

class VacuumDBTask(
    context: Context,
    private val finishActivityOnSuccess: Boolean
) : MyAsyncTask<Void, Int, String?>() {
    private val mContextRef: WeakReference<Context> = WeakReference(context)

    override fun doInBackground(vararg params: Void): String? {
        val startetTime = System.currentTimeMillis()

        val context = mContextRef.get() ?: return null

        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context) ?: return null
        // Size in bytes before any deletion, read from the database file path for the report.
        val originalDbPathLength = File(db.path).length()

        var result = ""

        // Raw data削除(SQLite)
        publishProgress(1)
        // A null where clause deletes every row of raw_data.
        val rawDataResult = db.delete("raw_data", null, null)
        MyLog.dWithElapsedTime("CacheDeleteTask: SQLite raw_data deleted [$rawDataResult] [{elapsed}ms]", startetTime)

        // Raw data削除(Realm)
        publishProgress(2)
        val deleteResultStr = RawDataUtil.doRemoveOldAndNotRelatedRawData(context, db)
        // The Realm deletion summary appears in the shown text only in debug mode.
        if (TkConfig.debugMode) {
            result += deleteResultStr + "\n"
        }
        MyLog.dWithElapsedTime("CacheDeleteTask: Realm raw_data deleted [{elapsed}ms]", startetTime)

        // vacuum文発行
        publishProgress(3)
        SQLiteUtil.doVacuum(db)
        MyLog.dWithElapsedTime("CacheDeleteTask: vacuum done [{elapsed}ms]", startetTime)

        result += "Cleared"
        val afterDbSize = File(db.path).length()
        result += "\n\n"
        result += "SQLite DB Size: " + originalDbPathLength / 1024 + "KB -> " + afterDbSize / 1024 + "KB" + "\n"
        // Example: 2048 KB shrinking to 512 KB gives (2097152 - 524288) * 100 / 2097152 = 75. An
        // empty file gives 0/0, a NaN that toInt turns into 0.
        val percent = ((originalDbPathLength - afterDbSize).toDouble() * 100.0 / originalDbPathLength.toDouble()).toInt()
        result += "($percent% reduced)" + "\n"

        // Realm 圧縮
        publishProgress(4)
        val realmOriginalFileSize = MyRawDataRealm.getRealmFileSize(context)
        MyRawDataRealm.compactRealmFile(context)
        val realmCompactedFileSize = MyRawDataRealm.getRealmFileSize(context)
        result += "Realm DB Size: " + realmOriginalFileSize / 1024 + "KB -> " + realmCompactedFileSize / 1024 + "KB" + "\n"
        val realmPercent = ((realmOriginalFileSize - realmCompactedFileSize).toDouble() * 100.0 / realmOriginalFileSize.toDouble()).toInt()
        result += "($realmPercent% reduced)" + "\n"

        publishProgress(5)
        return result
    }

    override fun onPostExecute(result: String?) {
        myCloseProgressDialog()
        val context = mContextRef.get()
        if (result != null && context != null) {
            val builder = MyAlertDialog.Builder(context)
            builder.setMessage(result)
            builder.setPositiveButton(R.string.common_ok) { _, _ ->
                // OK押下時にActivity終了する
                if (finishActivityOnSuccess) {
                    // Requires the context passed in to be an Activity whenever
                    // finishActivityOnSuccess is true, since the cast throws otherwise.
                    val activity = context as Activity
                    activity.finish()
                }
            }
            builder.show()
        }
        super.onPostExecute(result)
    }

    override fun onPreExecute() {
        if (mDialog == null) {
            mDialog = DialogUtil.showHorizontalProgressDialog(mContextRef.get(), "Cleaning...", 5)
        }
        super.onPreExecute()
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (values.isNotEmpty() && mDialog != null) {
            // Only the first value is used, as the current step out of 5.
            mDialog!!.progress = values[0]!!
        }
        super.onProgressUpdate(*values)
    }
}
