/*
 * Shows or hides the soft keyboard through InputMethodManager, returning silently when the
 * context, the view or the service is null.
 */
package jp.quasatro.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * ソフトキーボードの表示・非表示。
 */
object SoftKeyboardUtil {

    /**
     * view にフォーカスを移してソフトキーボードを表示する。
     */
    @JvmStatic
    fun showSoftKeyboard(context: Context?, view: View?) {
        context ?: return
        view ?: return
        // Focus moves first so that this view is the one the keyboard serves.
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * view のウィンドウのソフトキーボードを閉じる。
     */
    @JvmStatic
    fun hideSoftKeyboard(context: Context?, view: View?) {
        context ?: return
        view ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        // Flag 0 hides the keyboard no matter how it was shown.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
