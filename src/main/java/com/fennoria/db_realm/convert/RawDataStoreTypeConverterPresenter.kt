/*
 * Converts the raw data store between Realm and SQLite behind a horizontal progress dialog that
 * can be cancelled. doConvertAsync resets the cancel flag, shows the dialog, wires its cancel
 * button to a confirmation prompt, then runs one conversion method. Each conversion hands the
 * converter a callback that posts progress to the main thread and returns false once abort is
 * confirmed. DBConfig is switched and saved only after the converter returns without throwing.
 */
package com.fennoria.db_realm.convert

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_realm.R
import com.fennoria.db_realm.convert.RawDataStoreConverter.RawDataStoreConversionException
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport

class RawDataStoreTypeConverterPresenter(
    private val activity: Activity,
    private val logger: MyLogger
) {

    /**
     * Set to true by the abort confirmation and read by the progress callbacks. It is reset at the
     * start of each conversion so an earlier cancel does not stop the next run.
     */
    private var mCanceled = false
    /**
     * Bound to the main looper, so the posted progress updates run on the UI thread wherever the
     * callback is invoked.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs function only when the user taps Yes. No just dismisses the prompt.
     */
    private fun confirmAbort(function: () -> Unit) {
        val iconAlertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        iconAlertDialogBuilder.setMessage(R.string.conversion_stop_confirm)
        iconAlertDialogBuilder.setPositiveButton(R.string.common_yes) {
            function()
        }
        iconAlertDialogBuilder.setNegativeButton(R.string.common_no) {
        }
        iconAlertDialogBuilder.show()
    }

    private suspend fun convertRealmToSQLite(context: Context, progressDialogSupport: ProgressDialogSupport): String {
        try {
            val converter = RawDataStoreConverter(context, logger)
            converter.convertRealmToSQLiteAsync { current, max ->
                // 更新処理はUIスレッドで行う
                handler.post {
                    progressDialogSupport.setProgressMax(current, max)
                }
                // 中断チェック
                !mCanceled
            }

            // DBの設定を変更
            DBConfig.rawDataStoreType = RawDataStoreType.SQLite
            // Reached only when the converter returned normally, so a
            // RawDataStoreConversionException leaves the configured type unchanged.
            DBConfig.save()

            return activity.getString(R.string.conversion_succeeded)
        } catch (e: RawDataStoreConversionException) {
            // The failure becomes a returned message instead of propagating. Other exception types
            // are not caught here.
            return activity.getString(R.string.conversion_failed) + ": " + e.message
        }
    }

    private suspend fun convertSQLiteToRealm(context: Context, progressDialogSupport: ProgressDialogSupport): String {
        try {
            val converter = RawDataStoreConverter(context, logger)
            converter.convertSQLiteToRealmAsync { current, max ->
                // 更新処理はUIスレッドで行う
                handler.post {
                    progressDialogSupport.setProgressMax(current, max)
                }
                // 中断チェック
                !mCanceled
            }

            // DBの設定を変更
            DBConfig.rawDataStoreType = RawDataStoreType.Realm
            DBConfig.save()

            return activity.getString(R.string.conversion_succeeded)
        } catch (e: RawDataStoreConversionException) {
            return activity.getString(R.string.conversion_failed) + ": " + e.message
        }
    }

    suspend fun doConvertAsync(newType: RawDataStoreType): String {
        val progressDialogSupport by lazy { ProgressDialogSupport() }
        mCanceled = false

        progressDialogSupport.showHorizontal(
            activity,
            activity.getString(R.string.converting),
            5
        ) { dialog ->
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.common_cancel))
            { _, _ ->
            }
        }

        // 動的に取得したキャンセルボタンにハンドラを登録
        progressDialogSupport.mDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
            // Setting the listener on the shown button replaces the dialog's own click handling.
            // Tapping cancel therefore opens the confirmation instead of dismissing the progress
            // dialog.
            confirmAbort {
                mCanceled = true
            }
        }

        try {
            val startTime = System.currentTimeMillis()

            // Any type other than SQLite takes the SQLite-to-Realm path.
            val result = if (newType == RawDataStoreType.SQLite) {
                convertRealmToSQLite(activity, progressDialogSupport)
            } else {
                convertSQLiteToRealm(activity, progressDialogSupport)
            }
            // Appends the elapsed time in seconds to the message; for example, 2,340 ms appends
            // "(2.3s)".
            val s = result + "(%.1fs)".format((System.currentTimeMillis() - startTime) / 1000.0f)
            logger.ii(s)
            return s
        } finally {
            // Closes the dialog on success, on a caught failure, and on any exception that
            // escapes.
            progressDialogSupport.close()
        }
    }
}
