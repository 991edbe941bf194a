/*
 * Shrinks the app's local storage in a background task and reports how much space was freed.
 * doInBackground empties the raw_data table, prunes old unrelated raw data, vacuums the SQLite
 * file and then compacts the Realm raw-data file. It publishes steps 1 to 5, which
 * onProgressUpdate writes into the five-step dialog that onPreExecute opens. onPostExecute closes
 * that dialog and shows the size report in an alert.
 */
package com.fennoria.db_impl

import android.app.Activity
import android.content.Context

import com.fennoria.db_impl.realm.MyRawDataRealm

import java.io.File
import java.lang.ref.WeakReference

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

class VacuumDBTask(context: Context, private val finishActivityOnSuccess: Boolean) : MyAsyncTask<Void, Int, String?>() {

    /**
     * Held weakly so the task does not keep the caller alive; every use must handle a null get().
     */
    private val mContextRef = WeakReference(context)

    override fun doInBackground(vararg params: Void?): String? {
        val startMs = System.currentTimeMillis()

        val context = mContextRef.get() ?: return null
        // Returning null here skips all cleanup, and onPostExecute then shows no result dialog.
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context) ?: return null

        var resultMessage = ""

        // SQLite
        run {
            // サイズ情報を取得
            val beforeSqliteSize = File(db.path).length()

            // 一時テーブルは即消し
            publishProgress(1)
            // A null where-clause deletes every row; the count is only logged.
            val num = db.delete("raw_data", null, null)
            MyLog.dWithElapsedTime("CacheDeleteTask: SQLite raw_data deleted [$num] [{elapsed}ms]", startMs)

            // 関連のないRawデータ放置テーブルは長期アクセスのないレコードを削除
            publishProgress(2)
            val message = RawDataUtil.doRemoveOldAndNotRelatedRawData(context, db)
            if (TkConfig.debugMode.value) {
                resultMessage += message + "\n"
            }
            MyLog.dWithElapsedTime("CacheDeleteTask: Realm raw_data deleted [{elapsed}ms]", startMs)

            // VACUUM
            publishProgress(3)
            SQLiteUtil.doVacuum(db)
            MyLog.dWithElapsedTime("CacheDeleteTask: vacuum done [{elapsed}ms]", startMs)

            // サイズを再計算
            resultMessage += "Cleared"
            // Measured after VACUUM so that the difference reflects the rebuilt file.
            val afterSqliteSize = File(db.path).length()
            resultMessage += "\n\n"
            resultMessage += "SQLite DB Size: " + beforeSqliteSize / 1024 + "KB -> " + afterSqliteSize / 1024 + "KB\n"
            // Integer percent of the old size that was freed, e.g. 2048KB -> 512KB gives 75; a
            // zero-byte starting file gives 0.0/0.0, which toInt turns into 0.
            resultMessage += "(" + (100.0 * (beforeSqliteSize - afterSqliteSize).toDouble() / beforeSqliteSize.toDouble()).toInt() + "% reduced)\n"
        }


        // Realm
        run {
            // compact raw_data by ourselves
            publishProgress(4)
            val before = MyRawDataRealm.getRealmFileSize(context)
            MyRawDataRealm.compactRealmFile(context)
            val after = MyRawDataRealm.getRealmFileSize(context)
            resultMessage += "Realm DB Size: " + before / 1024 + "KB -> " + after / 1024 + "KB\n"
            resultMessage += "(" + (100.0 * (before - after).toDouble() / before.toDouble()).toInt() + "% reduced)\n"
            publishProgress(5)
        }

        return resultMessage
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (values.isNotEmpty()) {
            mDialog?.let {
                it.progress = values[0]!!
            }
        }

        super.onProgressUpdate(*values)
    }

    override fun onPreExecute() {
        if (mDialog == null) {
            val dialog = DialogUtil.showHorizontalProgressDialog(mContextRef.get(), "Cleaning...", 5)
            mDialog = dialog
        }
        super.onPreExecute()
    }

    override fun onPostExecute(result: String?) {
        myCloseProgressDialog()

        result?.let { message ->
            val context = mContextRef.get()
            context?.let {
                val dlg = MyAlertDialog.Builder(context).apply {
                    this.setMessage(message)
                    // OK finishes the caller only when requested; the context must then be an
                    // Activity for the cast to succeed.
                    this.setPositiveButton(R.string.common_ok) { dialog, which ->
                        if (finishActivityOnSuccess) {
                            (context as Activity).finish()
                        }
                    }
                }
                dlg.show()
            }
        }
        super.onPostExecute(result)
    }
}
