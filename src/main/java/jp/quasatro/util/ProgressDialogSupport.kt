/*
 * Keeps at most one progress dialog in mDialog, and every show path calls close() first, so a new
 * dialog replaces the old one rather than stacking on it. The setters act only while a dialog is
 * held and do nothing otherwise. The companion progress helper ties a support object to a block
 * and closes its dialog on return or on exception.
 */
package jp.quasatro.util

import android.app.ProgressDialog
import android.content.Context

/**
 * 処理中に表示するプログレスダイアログを1つ保持して、表示・メッセージ変更・進捗更新・クローズを行う。
 */
@Suppress("DEPRECATION")
class ProgressDialogSupport {

    companion object {
        /**
         * 新しい ProgressDialogSupport で block を実行し、終了時(例外の場合も)にダイアログを閉じる。
         */
        inline fun <T> progress(block: (ProgressDialogSupport) -> T): T {
            val support = ProgressDialogSupport()
            try {
                return block(support)
            } finally {
                support.close()
            }
        }
    }

    /**
     * 表示中のダイアログ。未表示またはクローズ後は null。
     */
    var mDialog: ProgressDialog? = null

    /**
     * 回転するプログレスダイアログを表示する。表示中のダイアログがあれば閉じてから表示する。
     */
    @JvmOverloads
    fun show(context: Context?, message: String, cancelable: Boolean = false) {
        close()
        mDialog = DialogUtil.showProgressDialog(context, message, cancelable)
    }

    /**
     * 表示中ならメッセージだけ変更し、未表示なら表示する。cancelable は新たに表示する場合に使う。
     */
    @JvmOverloads
    fun showOrSetMessage(context: Context?, message: String, cancelable: Boolean = false) {
        val dialog = mDialog
        // A held dialog that is no longer showing, e.g. one the user dismissed when it was
        // cancelable, is replaced by a fresh dialog instead of being updated.
        if (dialog != null && dialog.isShowing) {
            dialog.setMessage(message)
        } else {
            show(context, message, cancelable)
        }
    }

    /**
     * 横棒のプログレスダイアログを最大値 progressMax で表示する。setup でキャンセル可否などを設定できる。
     */
    @JvmOverloads
    fun showHorizontal(context: Context?, title: String, progressMax: Int, setup: ((ProgressDialog) -> Unit)? = null) {
        close()
        // If DialogUtil returns null, setup is not run and mDialog stays null after the close
        // above.
        val dialog = DialogUtil.showHorizontalProgressDialog(context, title, progressMax) ?: return
        setup?.invoke(dialog)
        mDialog = dialog
    }

    fun setMessage(message: String) {
        mDialog?.setMessage(message)
    }

    fun setProgress(progress: Int) {
        mDialog?.progress = progress
    }

    fun setProgressMax(progress: Int, max: Int) {
        mDialog?.let {
            it.max = max
            it.progress = progress
        }
    }

    fun close() {
        DialogUtil.safeCloseDialog(mDialog)
        // Cleared so that later setters become no-ops and showOrSetMessage shows a new dialog.
        mDialog = null
    }
}
