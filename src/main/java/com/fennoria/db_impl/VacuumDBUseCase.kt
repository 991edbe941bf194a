package com.fennoria.db_impl

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.db_util.SQLiteUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.ref.WeakReference
import com.fennoria.common.R as CommonR

/**
 * Clears the tab database's raw_data table, removes old raw data no tab refers to, then vacuums the
 * tab database and the raw data database, and shows the sizes before and after. The work runs on
 * the IO dispatcher of lifecycleScope behind a horizontal progress dialog.
 */
class VacuumDBUseCase(
    context: Context,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val finishActivityOnSuccess: Boolean
) {
    /**
     * Held weakly so the screen can go while the work runs; once it is gone nothing is shown.
     */
    private val mContextRef = WeakReference(context)

    private val logger = MyLogger("")

    private val progressDialogSupport by lazy { ProgressDialogSupport() }

    fun start() {
        lifecycleScope.launch {
            progressDialogSupport.showHorizontal(mContextRef.get(), "Cleaning...", PROGRESS_MAX)
            val result = withContext(Dispatchers.IO) {
                doInBackground()
            }
            progressDialogSupport.close()

            // A null result (no context or no database) shows nothing.
            val context = mContextRef.get() ?: return@launch
            result ?: return@launch
            MyAlertDialog.Builder(context)
                .setMessage(result)
                // When finishActivityOnSuccess is set, the context must be an Activity.
                .setPositiveButton(CommonR.string.common_ok) { _, _ ->
                    if (finishActivityOnSuccess) {
                        (context as Activity).finish()
                    }
                }
                .show()
        }
    }

    private suspend fun doInBackground(): String? {
        val startMs = System.currentTimeMillis()

        val context = mContextRef.get() ?: return null
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger) ?: return null

        var resultMessage = ""

        // SQLite
        run {
            // サイズ情報を取得
            val beforeSqliteSize = File(db.path!!).length()

            // 一時テーブルは即消し
            publishProgress(1)
            val num = db.delete("raw_data", null, null)
            logger.dWithElapsedTime("SQLite raw_data deleted [$num] [{elapsed}ms]", startMs)

            // 関連のないRawデータ放置テーブルは長期アクセスのないレコードを削除
            publishProgress(2)
            val message = SQLiteRawDataStore(logger).doRemoveOldAndNotRelatedRawData(context, db) { logger.dd(it) }
            // The removal report is shown only in debug mode.
            if (TkConfig.debugMode) {
                resultMessage += message + "\n"
            }
            logger.dWithElapsedTime("old raw_data deleted [{elapsed}ms]", startMs)

            // VACUUM
            publishProgress(3)
            SQLiteUtil.doVacuum(db)
            logger.dWithElapsedTime("vacuum done [{elapsed}ms]", startMs)

            resultMessage += "Cleared"
            // Measured after the vacuum, since only the vacuum shrinks the file.
            val afterSqliteSize = File(db.path!!).length()
            resultMessage += "\n\n"
            resultMessage += "SQLite DB Size: " + beforeSqliteSize / 1024 + "KB -> " + afterSqliteSize / 1024 + "KB\n"
            resultMessage += "(" + reducedPercent(beforeSqliteSize, afterSqliteSize) + "% reduced)\n"
        }

        // raw data
        run {
            publishProgress(4)
            val rawDataStore = SQLiteRawDataStore(logger)
            val before = rawDataStore.getFileSize(context)
            rawDataStore.getWritableDatabaseWithRetry(context)?.let { SQLiteUtil.doVacuum(it) }
            val after = rawDataStore.getFileSize(context)
            resultMessage += "Raw Data DB Size: " + before / 1024 + "KB -> " + after / 1024 + "KB\n"
            resultMessage += "(" + reducedPercent(before, after) + "% reduced)\n"
            publishProgress(5)
        }

        return resultMessage
    }

    /**
     * E.g. 2048KB before and 512KB after gives 75. A zero-byte start gives NaN, which becomes 0.
     */
    private fun reducedPercent(before: Long, after: Long): Int =
        (100.0 * (before - after).toDouble() / before.toDouble()).toInt()

    private suspend fun publishProgress(progress: Int) {
        withContext(Dispatchers.Main) {
            progressDialogSupport.setProgress(progress)
        }
    }

    companion object {
        private const val PROGRESS_MAX = 5
    }
}
