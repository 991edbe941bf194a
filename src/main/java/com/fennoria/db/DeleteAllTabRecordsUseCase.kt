/*
 * Wipes stored tab data with a progress bar. resetTabDataAsync first shows a horizontal progress
 * dialog on the main thread. It then runs doInBackground on the IO dispatcher, which deletes the
 * Realm file and empties the raw_data, tab_record and account_tab_info tables, moving the bar
 * through steps 1 to 10 on the main thread. The dialog is closed and cleared in a non-cancellable
 * finally block, so it is dismissed even when the work throws or the coroutine is cancelled.
 */
package com.fennoria.db

import android.app.ProgressDialog
import android.content.Context
import com.fennoria.db.realm.MyRawDataRealm
import com.fennoria.db.sqlite.MyRawDataSQLite
import com.fennoria.domain.Stats
import java.lang.ref.WeakReference
import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DeleteAllTabRecordsUseCase(context: Context) {
    private var mDialog: ProgressDialog? = null
    /**
     * Held weakly; once the context is gone, doInBackground returns null before deleting anything.
     */
    private val mContextRef: WeakReference<Context>

    companion object {
        const val PROGRESS_MAX = 10
    }

    init {
        mContextRef = WeakReference(context)
    }

    suspend fun resetTabDataAsync() {
        withContext(Dispatchers.Main) {
            onPreExecute()
        }

        try {
            withContext(Dispatchers.IO) {
                doInBackground()
            }
        } finally {
            // NonCancellable lets this switch to Main still run after cancellation, so the dialog
            // is not left open.
            withContext(NonCancellable + Dispatchers.Main) {
                DialogUtil.safeCloseDialog(mDialog)
                mDialog = null
            }
        }
    }

    private fun onPreExecute() {
        if (mDialog == null) {
            mDialog = DialogUtil.showHorizontalProgressDialog(mContextRef.get(), "Uploading...", PROGRESS_MAX)
        }
    }

    suspend fun doInBackground(): Void? {
        val context = mContextRef.get() ?: return null
        val start = System.currentTimeMillis()
        MyLog.dd("start")

        try {
            // The finally below calls incClosedDBAccessCount on every exit after this line,
            // including the early null returns.
            Stats.sDBAccessingCount++

            publishProgress(1, PROGRESS_MAX)

            // Realm から削除
            MyRawDataRealm.deleteRealmFile(context)
            MyLog.iiWithElapsedTime("realm, deleted: [{elapsed}ms]", start)

            publishProgress(2, PROGRESS_MAX)

            // raw_data を空にしてから
            var db = MyRawDataSQLite.getWritableDatabaseWithRetry(context)
                ?: return null
            run {
                // A null where clause deletes every row, and the result is the number of rows
                // removed.
                val result = db.delete("raw_data", null, null)
                MyLog.ii("sqlite, deleted raw_data[$result]")
            }

            publishProgress(3, PROGRESS_MAX)

            // This only logs a warning; the deletes here are not wrapped in an explicit
            // transaction.
            if (!db.inTransaction()) MyLog.ww("no transaction")

            publishProgress(4, PROGRESS_MAX)

            MyLog.iiWithElapsedTime("delete raw_data db: [{elapsed}ms]", start)

            publishProgress(5, PROGRESS_MAX)

            // tab_record を空に
            db = MyDatabaseUtil.getWritableDatabaseWithRetry(context)
                ?: return null
            publishProgress(6, PROGRESS_MAX)

            run {
                val n = db.delete("tab_record", null, null)
                MyLog.ii("deleted tab_record[$n]")
            }
            publishProgress(7, PROGRESS_MAX)

            run {
                val n = db.delete("account_tab_info", null, null)
                MyLog.ii("deleted account_tab_info[$n]")
            }
            publishProgress(8, PROGRESS_MAX)

            // Steps 9 and 10 have no work between them, so the bar jumps from 8 straight to full.
            publishProgress(9, PROGRESS_MAX)

            publishProgress(10, PROGRESS_MAX)

            MyLog.iiWithElapsedTime("realm, deleted [{elapsed}ms]", start)
        } catch (e: OutOfMemoryError) {
            MyLog.e(e)
        } finally {
            Stats.incClosedDBAccessCount()
        }
        return null
    }

    /**
     * When mDialog is null, only the log line runs and the progress updates are skipped.
     */
    suspend fun publishProgress(progress: Int, max: Int) = withContext(Dispatchers.Main) {
        MyLog.dd("progress $progress/$max")
        mDialog?.max = max
        mDialog?.progress = progress
    }
}
