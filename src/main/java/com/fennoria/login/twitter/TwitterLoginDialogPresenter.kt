/*
 * Shows a dialog that holds a WebView on Twitter's login flow and hands back the session cookies
 * once login completes. show() can first clear cookies. It keeps the WebView hidden behind a
 * loading indicator until the first page finishes. After every finished page it runs
 * onPageFinishedLogic. When that finds both ct0 and auth_token on a twitter.com URL, the listener
 * gets true and the joined cookies, and the WebView is destroyed and the dialog closed. Cancelling
 * the dialog also destroys the WebView and reports false with a null cookie.
 */
package com.fennoria.login.twitter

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
     * Assigned only in show(), and read by the WebViewClient callbacks, so it must not be touched
     * before show runs.
     */
    private lateinit var binding: TwitterLoginDialogBinding

    /**
     * Runs after success or cancel. pauseTimers pauses timers for every WebView in the process, not
     * just this one.
     */
    private fun cleanupWebView(view: WebView) {
        // destroy browser
        view.clearHistory()
        view.clearCache(true)
        view.loadUrl("about:blank")
        view.onPause()
        view.removeAllViews()
        view.destroyDrawingCache()
        view.pauseTimers()
        view.destroy()
    }

    /**
     * Returns true only after it has reported success. Returning false keeps the dialog open, so
     * the next page load gets checked again. Names are the text before '=', trimmed: "
     * auth_token=xyz" gives "auth_token".
     */
    private fun onPageFinishedLogic(url: String, listener: (success: Boolean, cookie: String?) -> Unit): Boolean {
        val cookies = WebViewCookieUtil.getCookies(url)
        if (cookies == null) {
            logger.ii("▼url[$url], no cookies")
            return false
        }
        val cookieKeys = cookies.map { it.substringBefore('=').trim() }.toSet()
        logger.ii("▼url[$url] cookies: [${cookieKeys.joinToString()}]")

        // ct0 と auth_token を含むなら OK とする
        if (url.contains("twitter.com/") && cookieKeys.contains("ct0") && cookieKeys.contains("auth_token")) {
            logger.ii("ログイン完了")
            // The listener receives the full name=value strings joined with "; ", for example
            // "ct0=a; auth_token=b".
            listener.invoke(true, cookies.joinToString("; "))
            return true
        }

        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun show(listener: (success: Boolean, cookie: String?) -> Unit) {
        logger.dd("start")
        // ダイアログ表示
        val dialogView = LayoutInflater.from(mActivity)
        binding = TwitterLoginDialogBinding.inflate(dialogView, null, false)

        binding.loadingProgressBar.visibility = View.VISIBLE
        binding.loadingText.visibility = View.VISIBLE
        binding.loadingText.setTextColor(Theme.currentTheme.bodyTextColor.value)
        val webView = binding.dialogWebView
        TkWebViewUtil.updateWebViewResumeState(webView, true)

        //ダイアログ本体の設定
        val dialog = Dialog(mActivity)
        dialog.setContentView(binding.root)
        dialog.setTitle("Login to Twitter")
        dialog.setCancelable(true)
        // Fires when the dialog is cancelled, for example by back press, since it is cancelable.
        // It frees the WebView and reports failure with no cookie.
        dialog.setOnCancelListener {
            logger.ii("cancel")
            cleanupWebView(webView)
            listener.invoke(false, null)
        }

        // Cookieクリア
        if (clearCookie) {
            // Without this, cookies from an earlier session can already satisfy the check, so the
            // first finished page would report success at once.
            WebViewCookieUtil.clearAllCookies(mActivity)
            webView.clearCache(true)
            logger.ii("cookie cleared")
        }

        webView.settings.javaScriptEnabled = true

        // 初期表示時はWebViewを隠す
        webView.visibility = View.INVISIBLE

        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                binding.loadingProgressBar.visibility = View.GONE
                binding.loadingText.visibility = View.GONE
                // This runs on every finished page; after the first, it just keeps the same
                // visibility.
                webView.visibility = View.VISIBLE

                // The listener is called before the WebView is destroyed and the dialog closed.
                if (onPageFinishedLogic(url, listener)) {
                    // WebView を破棄
                    cleanupWebView(webView)
                    DialogUtil.safeCloseDialog(dialog)
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                logger.ii("onPageStarted, url[$url]")
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                logger.ee("onReceivedError: [$errorCode][$description]")
                Toast.makeText(mActivity, "error: [$errorCode][$description]", Toast.LENGTH_SHORT)
                    .show()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                logger.ii("shouldOverrideUrlLoading : [$url]")
                // Returning false lets the WebView load every URL itself, so the login flow's
                // redirects stay inside the dialog.
                return false
            }

        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                logger.ww(consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId())
                // Console output is only logged, and the default handling still applies.
                return super.onConsoleMessage(consoleMessage)
            }
        }

        webView.loadUrl("https://twitter.com/i/flow/login?redirect_after_login=%2F")
        dialog.show()

        //Window sizeの変更
        val displayMetrics = DisplayMetrics()
        mActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The layout is set after show(). For example, a 1080x2400 display gives a 1026x1920
        // dialog, with toInt dropping any fractional pixel.
        val width = displayMetrics.widthPixels * 0.95 // 横幅の95%
        val height = displayMetrics.heightPixels * 0.8 // 縦幅の80%
        dialog.window?.setLayout(width.toInt(), height.toInt())
    }
}
