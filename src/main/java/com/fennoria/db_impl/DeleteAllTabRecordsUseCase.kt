/*
 * Clears the app's cached tab data. resetTabDataAsync shows a horizontal progress dialog on the
 * main thread, runs the deletions on the IO dispatcher, then closes the dialog. The background
 * step first empties raw_data in the raw-data store. It then empties tab_record, account_tab_info,
 * user_pinned_tweet and event_log in the main database, posting a step out of PROGRESS_MAX between
 * deletes. The context is held weakly, so a collected context ends the work without deleting
 * anything.
 */
package com.fennoria.db_impl

import android.content.Context
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import java.lang.ref.WeakReference

class DeleteAllTabRecordsUseCase(context: Context) : KoinComponent {
    private val mContextRef = WeakReference<Context>(context)

    private val progressDialogSupport by lazy {
        ProgressDialogSupport()
    }
    private val logger = MyLogger("")

    suspend fun resetTabDataAsync() {
        withContext(Dispatchers.Main) {
            progressDialogSupport.showHorizontal(mContextRef.get(), "Clearing...", PROGRESS_MAX)
            try {
                withContext(Dispatchers.IO) {
                    doInBackground()
                }
            } finally {
                // Reached once the IO block ends, normally or by an exception, so the dialog stays
                // open for the whole deletion.
                progressDialogSupport.close()
            }
        }
    }

    /**
     * Always returns null; the result only serves the early exits when the context or a database
     * is unavailable.
     */
    private suspend fun doInBackground(): Void? {
        val context = mContextRef.get() ?: return null
        val startTime = System.currentTimeMillis()
        logger.dd { "start" }
        try {
            // The increment sits inside the try, so the matching closed-count update in finally
            // also runs on the early returns when a writable database cannot be opened.
            Stats.sDBAccessingCount++
            publishProgress(1, PROGRESS_MAX)

            // sqlite削除
            val sqlRawDataRawDatabase = SQLiteRawDataStore(logger).getWritableDatabaseWithRetry(context)
                ?: return null
            // A null where clause deletes every row, and the returned value is the number of rows
            // removed.
            val deletedRawDataRecords = sqlRawDataRawDatabase.delete("raw_data", null, null)
            logger.ii("sqlite, deleted raw_data[$deletedRawDataRecords]")

            publishProgress(3, PROGRESS_MAX)

            // This check only logs and does not change the flow.
            if (!sqlRawDataRawDatabase.inTransaction()) {
                logger.ww("no transaction")
            }

            publishProgress(4, PROGRESS_MAX)

            logger.iiWithElapsedTime("delete raw_data db: [{elapsed}ms]", startTime)

            publishProgress(5, PROGRESS_MAX)

            val sqlDatabase = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)
                ?: return null
            publishProgress(6, PROGRESS_MAX)
            // その他テーブル
            val deletedTabRecords =
                sqlDatabase.delete("tab_record", null, null)
            logger.ii("deleted tab_record[$deletedTabRecords]")

            publishProgress(7, PROGRESS_MAX)
            val deletedAccountTabInfoRecords =
                sqlDatabase.delete("account_tab_info", null, null)
            logger.ii("deleted account_tab_info[$deletedAccountTabInfoRecords]")

            publishProgress(8, PROGRESS_MAX)
            val deletedUserPinnedTweetRecords =
                sqlDatabase.delete("user_pinned_tweet", null, null)
            logger.ii("deleted user_pinned_tweet[$deletedUserPinnedTweetRecords]")

            val deletedRecords = sqlDatabase.delete("event_log", null, null)
            logger.ii("deleted event_log[$deletedRecords]")

            publishProgress(9, PROGRESS_MAX)

            publishProgress(10, PROGRESS_MAX)

            // done
            logger.iiWithElapsedTime("deleted [{elapsed}ms]", startTime)
        } catch (e: OutOfMemoryError) {
            logger.e(e)
        } finally {
            Stats.incClosedDBAccessCount()
        }

        return null
    }

    /**
     * Switches to the main thread because the dialog is updated from the IO worker; for example,
     * (4, 10) shows 4 of 10.
     */
    private suspend fun publishProgress(progress: Int, max: Int) {
        withContext(Dispatchers.Main) {
            logger.dd { "progress $progress/$max" }
            progressDialogSupport.setProgressMax(progress, max)
        }
    }

    companion object {
        private const val PROGRESS_MAX = 10
    }
}
