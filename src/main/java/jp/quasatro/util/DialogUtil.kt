package jp.quasatro.util

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context

/**
 * ダイアログの表示・クローズ。
 */
@Suppress("DEPRECATION")
object DialogUtil {

    /**
     * ダイアログを閉じる。null や表示されていないダイアログ、終了済みの Activity のダイアログでは何もしない。
     * 閉じる際の例外はログに出すだけで呼び出し元には投げない。
     */
    @JvmStatic
    fun safeCloseDialog(dialog: Dialog?) {
        dialog ?: return
        try {
            val owner = dialog.ownerActivity
            if (owner != null && owner.isFinishing) {
                return
            }
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    /**
     * 回転するプログレスダイアログを表示する。context が null や終了済みの Activity の場合は null を返す。
     */
    @JvmStatic
    fun showProgressDialog(context: Context?, message: String?, cancelable: Boolean): ProgressDialog? {
        if (!canShowDialog(context)) {
            return null
        }
        return try {
            val dialog = ProgressDialog(context)
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            dialog.setMessage(message)
            dialog.setCancelable(cancelable)
            dialog.show()
            dialog
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
    }

    /**
     * 横棒のプログレスダイアログを最大値 max で表示する。キャンセルはできない。
     * context が null や終了済みの Activity の場合は null を返す。
     */
    @JvmStatic
    fun showHorizontalProgressDialog(context: Context?, message: String?, max: Int): ProgressDialog? {
        if (!canShowDialog(context)) {
            return null
        }
        return try {
            val dialog = ProgressDialog(context)
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog.setMessage(message)
            dialog.max = max
            dialog.progress = 0
            dialog.setCancelable(false)
            dialog.show()
            dialog
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
    }

    private fun canShowDialog(context: Context?): Boolean {
        context ?: return false
        return !(context is Activity && context.isFinishing)
    }
}
