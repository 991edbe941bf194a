/*
 * Converts the raw data store between SQLite and Realm while a horizontal progress dialog is
 * shown, and returns a result message with the elapsed time. doConvertAsync picks the direction,
 * and each convert method drives RawDataStoreConverter, posting progress counts to the dialog
 * through a main-thread handler. The dialog's cancel button asks for confirmation, then sets the
 * cancel flag that the converter callbacks hand back to the converter. On success the new store
 * type is saved to DBConfig, and the dialog is closed whatever the outcome.
 */
package com.fennoria.db_impl.convert

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_impl.R
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport

class RawDataStoreTypeConverterPresenter(
    private val activity: Activity,
    private val logger: MyLogger
) {

    /**
     * Built on first use on the main looper, so dialog updates run on the main thread whichever
     * thread invokes the progress callback.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private suspend fun convertSQLiteToRealm(context: Context, progress: ProgressDialogSupport): String {
        return try {
            // convert to realm
            val converter = RawDataStoreConverter(context, logger)
            // The callback returns false once the user has confirmed abort, so the converter
            // learns of cancellation only at its next progress report.
            converter.convertSQLiteToRealmAsync { currentCount, totalCount ->
                handler.post { progress.setProgressMax(currentCount, totalCount) }
                !mCanceled
            }
            // type: SQLite -> Realm
            DBConfig.rawDataStoreType = RawDataStoreType.Realm
            DBConfig.save()
            activity.getString(R.string.conversion_succeeded)
        } catch (e: RawDataStoreConverter.RawDataStoreConversionException) {
            activity.getString(R.string.conversion_failed) + ": " + e.message
        }
    }

    private suspend fun convertRealmToSQLite(context: Context, progress: ProgressDialogSupport): String {
        return try {
            // convert to sqlite
            val converter = RawDataStoreConverter(context, logger)
            converter.convertRealmToSQLiteAsync { currentCount, totalCount ->
                handler.post { progress.setProgressMax(currentCount, totalCount) }
                !mCanceled
            }
            // type: Realm -> SQLite
            DBConfig.rawDataStoreType = RawDataStoreType.SQLite
            DBConfig.save()
            activity.getString(R.string.conversion_succeeded)
        } catch (e: RawDataStoreConverter.RawDataStoreConversionException) {
            activity.getString(R.string.conversion_failed) + ": " + e.message
        }
    }

    /**
     * Shared by the abort dialog and the converter callbacks; reset at the start of each
     * doConvertAsync run.
     */
    private var mCanceled = false

    suspend fun doConvertAsync(type: RawDataStoreType): String {
        val progress = ProgressDialogSupport()
        mCanceled = false
        progress.showHorizontal(activity,
            activity.getString(R.string.converting),
            5) {
            // The empty listener only creates the button; its real handler is set below through
            // getButton, which keeps the progress dialog open while the abort confirmation is
            // asked.
            it.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.common_cancel)) { _, _ -> }
        }

        //----------------------------------------
        // 終了の確認用ダイアログ
        //----------------------------------------
        progress.mDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
            confirmAbort {
                mCanceled = true
            }
        }

        try {
            val start = System.currentTimeMillis()
            //------------------------------
            // 変換
            //------------------------------
            val message = if (type == RawDataStoreType.SQLite) {
                convertRealmToSQLite(activity, progress)
            } else {
                convertSQLiteToRealm(activity, progress)
            }

            val end = System.currentTimeMillis()
            // Elapsed seconds to one decimal, e.g. 2340 ms gives "(2.3s)".
            val logString = message + String.format("(%.1fs)", (end - start) / 1000.0f)
            logger.ii(logString)
            return logString
        } finally {
            // progressをcloseすること
            progress.close()
        }
    }

    /**
     * Only Yes runs onConfirm; No closes the prompt and the conversion carries on.
     */
    private fun confirmAbort(onConfirm: () -> Unit) {
        // 確認
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.conversion_stop_confirm)
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            onConfirm()
        }
        builder.setNegativeButton(R.string.common_no) { _, _ ->
        }
        builder.show()
    }
}
