/*
 * Shows a cancelable dialog with a WebView that opens the Twitter web login flow, and reports
 * through a callback whether a login session was obtained. `show` builds the view binding, sets up
 * the dialog and both WebView clients, and starts loading. After each page finishes,
 * `onPageFinishedLogic` reads that URL's cookies and decides whether to finish. On success it
 * passes the joined cookie string to the listener, and `cleanupWebView` destroys the WebView
 * before the dialog closes. If the user cancels, the listener gets false and null.
 */
package com.fennoria.login.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fennoria.domain.Theme
import com.fennoria.login_tw.databinding.TwitterLoginDialogBinding

import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkWebViewUtil
import jp.quasatro.util.WebViewCookieUtil

class TwitterLoginDialogPresenter(private val mActivity: AppCompatActivity, private val clearCookie: Boolean) {
    private val logger = MyLogger("[Login]: ")

    /**
     * Assigned again at the start of every `show`; the WebViewClient callbacks read this field, so
     * they always see the binding of the most recent `show` call.
     */
    private lateinit var binding: TwitterLoginDialogBinding

    /**
     * ログイン処理
     *
     * @param listener true: ログインした(ログインしていた), false: 失敗
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun show(listener: (isLoggedIn: Boolean, cookieString: String?) -> Unit) {
        logger.dd("start")

        // binding
        binding = TwitterLoginDialogBinding.inflate(LayoutInflater.from(mActivity), null, false)

        // ロード中の表示
        binding.loadingProgressBar.visibility = View.VISIBLE
        binding.loadingText.visibility = View.VISIBLE
        binding.loadingText.setTextColor(Theme.currentTheme.bodyTextColor.value)

        // WebViewのJavaScriptの実行状態を元に戻す
        val webView = binding.dialogWebView
        // Needed because `cleanupWebView` from an earlier dialog ends with `pauseTimers`, which
        // stops JavaScript for every WebView in the process.
        TkWebViewUtil.updateWebViewResumeState(webView, true)

        // 全画面表示のダイアログを準備
        val dialog = Dialog(mActivity)
        dialog.setContentView(binding.root)
        dialog.setTitle("Login to Twitter")
        dialog.setCancelable(true)
        // With `setCancelable(true)`, the back key cancels the dialog; this path reports failure
        // and destroys the WebView.
        dialog.setOnCancelListener { _ ->
            logger.ii("cancel")
            listener(false, null)
            cleanupWebView(webView)
        }

        // cookieのクリア(指定された場合)
        if (clearCookie) {
            // Without this, existing session cookies can satisfy the `ct0`/`auth_token` check on
            // the first finished page, so the dialog would report "already logged in" and close at
            // once.
            WebViewCookieUtil.clearAllCookies(mActivity)
            webView.clearCache(true)
            logger.ii("cookie cleared")
        }

        webView.settings.javaScriptEnabled = true
        // Kept hidden behind the loading indicator until the first `onPageFinished` swaps them.
        webView.visibility = View.INVISIBLE

        @Suppress("ObjectLiteralToLambda")
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                logger.ii("shouldOverrideUrlLoading : [$url]")
                // Returning false lets the WebView load every navigation itself, so login
                // redirects stay inside the dialog.
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                logger.ii("onPageStarted, url[$url]")
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.loadingProgressBar.visibility = View.GONE
                binding.loadingText.visibility = View.GONE
                webView.visibility = View.VISIBLE

                // True means the listener has already received true, so the WebView is torn down
                // and the dialog closed; false leaves the dialog open for the next navigation.
                if (onPageFinishedLogic(url, listener)) {
                    cleanupWebView(webView)
                    DialogUtil.safeCloseDialog(dialog)
                }
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                logger.ee("onReceivedError: [$errorCode][$description]")
                // Load errors are only logged and shown as a toast: the dialog stays open and the
                // listener is not called, so the user must cancel to get a result.
                Toast.makeText(mActivity, "error: [$errorCode][$description]", Toast.LENGTH_SHORT).show()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Page console output is forwarded to the log at warn level, which helps debug the
                // login page's scripts.
                logger.ww(
                    consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId()
                )
                return super.onConsoleMessage(consoleMessage)
            }
        }

        //
        // PCサイトのログインページを表示
        //
        val urlLogin = "https://twitter.com/i/flow/login?redirect_after_login=%2F"
        webView.loadUrl(urlLogin)

        //
        // ダイアログを全画面表示
        //
        dialog.show()
        // Sizes the window after `show()`, at 95% of screen width and 80% of height; for example,
        // a 1080x2340 display gives 1026x1872 pixels.
        run {
            val dm = DisplayMetrics()
            val wm = mActivity.windowManager
            wm.defaultDisplay.getMetrics(dm)
            val width = dm.widthPixels
            val height = dm.heightPixels
            dialog.window?.setLayout((0.95 * width).toInt(), (0.80 * height).toInt())
        }
    }

    /**
     * The WebView can't be used after this, because `destroy()` ends the sequence; navigating to a
     * blank page first stops the login page from running.
     */
    private fun cleanupWebView(webView: WebView) {
        webView.clearHistory()
        webView.clearCache(true)
        webView.loadUrl("about:blank") // clear webview
        webView.onPause()
        webView.removeAllViews()
        webView.destroyDrawingCache()

        // NOTE: This pauses JavaScript execution for ALL WebViews,
        // do not use if you have other WebViews still alive.
        // If you create another WebView after calling this method,
        // make sure to call mWebView.resumeTimers().
        webView.pauseTimers()

        webView.destroy()
    }

    /**
     * onPageFinished処理
     *
     * @return trueで終了、falseでページ遷移を待つ
     */
    private fun onPageFinishedLogic(url: String, listener: (Boolean, String?) -> Unit): Boolean {
        // The result is treated as a list of "name=value" strings; null means this URL has no
        // cookies yet, so the dialog keeps waiting.
        val cookies = WebViewCookieUtil.getCookies(url)
        if (cookies == null) {
            logger.ii("▼url[$url], no cookies")
            return false
        }

        // Takes the text before the first '=' and trims spaces and control characters, so "
        // ct0=abc" gives "ct0"; an entry without '=' keeps its whole text; `distinct` drops
        // repeated names.
        val cookieNames = cookies.map { cookie ->
            cookie.substringBefore('=').trim { it <= ' ' }
        }.distinct()


        // ct0 と auth_token を含んでいるかチェック
        logger.ii("▼url[$url] cookies: [" + cookieNames.joinToString() + "]")
        // Only twitter.com URLs can finish the login; on any other host the cookies are ignored
        // and the dialog waits.
        if (url.contains("twitter.com/")) {
            if (cookieNames.contains("ct0") && cookieNames.contains("auth_token")) {
                logger.ii("ログイン完了")

                // Entries are joined like a Cookie header, for example ["ct0=a", "auth_token=b"]
                // gives "ct0=a; auth_token=b".
                listener(true, cookies.joinToString("; "))

                // True for finish
                return true
            }
        }

        // False for continue
        return false
    }
}
