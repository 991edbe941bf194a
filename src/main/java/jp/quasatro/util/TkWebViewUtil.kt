/*
 * Resumes the WebView for resume true and pauses it for false; null does nothing.
 */
package jp.quasatro.util

import android.webkit.WebView

/**
 * WebView の状態管理。
 */
object TkWebViewUtil {

    /**
     * 画面の再開・中断に合わせて WebView の処理(JavaScript のタイマーなど)を再開・中断する。
     */
    @JvmStatic
    fun updateWebViewResumeState(webView: WebView?, resume: Boolean) {
        webView ?: return
        if (resume) {
            webView.onResume()
            // resumeTimers and pauseTimers affect all WebViews in the process, not only this one.
            webView.resumeTimers()
        } else {
            webView.onPause()
            webView.pauseTimers()
        }
    }
}
