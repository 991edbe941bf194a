/*
 * Runs a WebView login to taittsuu.com inside a dialog and passes the resulting session cookies
 * and page HTML to a callback. show() builds the dialog and the WebView, optionally wipes cookies
 * and cache, then loads the sign-in page. Each finished page goes through onPageFinishedLogic,
 * which treats a home-page URL plus a _session cookie as success. On success it injects JavaScript
 * that calls processJs through the "Android" interface with the page's outer HTML, and processJs
 * destroys the WebView, closes the dialog and reports true. Cancelling the dialog reports false
 * with two nulls instead.
 */
package com.fennoria.login.taittsuu

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fennoria.domain.Theme
import com.fennoria.login.databinding.TaittsuuLoginDialogBinding
import com.fennoria.login.ui.LoginActivity

import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkWebViewUtil
import jp.quasatro.util.WebViewCookieUtil

class TaittsuuLoginDialogPresenter(
    private val mActivity: AppCompatActivity,
    private val clearCookie: Boolean
) {
    /**
     * Assigned only in show(). The WebView callbacks and processJs read it, so show() must run
     * before they do.
     */
    private lateinit var binding: TaittsuuLoginDialogBinding
    private val logger = MyLogger(LOG_TAG)

    /**
     * Set only when a login is detected, to every cookie for the finished URL joined with "; ",
     * and passed to the listener as its second argument.
     */
    private var cookiesText: String? = null

    /**
     * Kept so that processJs, which is called later from JavaScript, can close this same dialog.
     */
    private var dialog: Dialog? = null

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun show(listener: (Boolean, String?, String?) -> Unit) {

        // 処理完了でダイアログを閉じたらlistenerを通知する
        this.listener = listener

        logger.dd("start")

        // dialog
        val li = LayoutInflater.from(mActivity)
        binding = TaittsuuLoginDialogBinding.inflate(li, null, false)

        // プログレスバー
        binding.loadingProgressBar.visibility = View.VISIBLE
        binding.loadingText.visibility = View.VISIBLE
        binding.loadingText.setTextColor(Theme.currentTheme.bodyTextColor.value)

        // WebView
        val webView = binding.dialogWebView
        TkWebViewUtil.updateWebViewResumeState(webView, true)

        // JS有効
        webView.settings.javaScriptEnabled = true
        // JS登録
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME)

        // ダイアログ
        val dialog = Dialog(mActivity)
        this.dialog = dialog
        dialog.setContentView(binding.root)
        dialog.setTitle("Login to Taittsuu")
        dialog.setCancelable(true)
        // Back press or a touch outside the dialog cancels it. The WebView is destroyed and the
        // listener is told of failure, so a cancelled dialog never yields cookies or HTML.
        dialog.setOnCancelListener {
            logger.ii("cancel")
            cleanupWebView(webView)
            listener(false, null, null)
        }

        //--------------------------------------------------
        // WebView
        //--------------------------------------------------

        // init webview
        if (clearCookie) {
            WebViewCookieUtil.clearAllCookies(mActivity)
            webView.clearCache(true)
            logger.ii("cookie cleared")
        }

        webView.settings.javaScriptEnabled = true
        // Stays hidden behind the progress indicator until the first page finishes loading.
        webView.visibility = View.INVISIBLE
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                binding.loadingProgressBar.visibility = View.GONE
                binding.loadingText.visibility = View.GONE
                webView.visibility = View.VISIBLE

                // ログイン成功したらダイアログを閉じる
                onPageFinishedLogic(url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // ページ遷移開始時のURLをログに出す
                logger.ii("onPageStarted, url[$url]")
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                logger.ee("onReceivedError: [$errorCode][$description]")
                val toast = Toast.makeText(mActivity, "error: [$errorCode][$description]", Toast.LENGTH_SHORT)
                toast.show()
            }

            /**
             * @return true to cancel the current load, otherwise return false.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                logger.ii("shouldOverrideUrlLoading : [$url]")
                return false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                logger.ww(consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId())
                return super.onConsoleMessage(consoleMessage)
            }
        }
        webView.loadUrl("https://taittsuu.com/sign")

        dialog.show()

        // ダイアログサイズを縦長にする
        val metrics = DisplayMetrics()
        // Sizes the dialog to 95% of the screen width and 80% of its height; for example, a
        // 1080x2400 pixel screen gives a 1026x1920 dialog.
        mActivity.windowManager.defaultDisplay.getMetrics(metrics)
        val w = metrics.widthPixels * 0.95
        val h = metrics.heightPixels * 0.8
        dialog.window?.setLayout(w.toInt(), h.toInt())
    }

    /**
     * Stops and destroys the WebView, which cannot load anything afterwards. It is called only on
     * the cancel and success paths, both of which end the dialog.
     */
    private fun cleanupWebView(webView: WebView) {
        // cleanup webview
        webView.clearHistory()
        webView.clearCache(true)
        webView.loadUrl("about:blank")
        webView.onPause()
        webView.removeAllViews()
        webView.destroyDrawingCache()
        webView.pauseTimers()
        webView.destroy()
    }

    private fun onPageFinishedLogic(url: String): Boolean {
        // ログインチェック
        //
        //   Set-Cookie: _session=...ここにセッション情報が入っている...; path=/; secure; HttpOnly
        //
        //    =>
        //
        //   _session
        //
        val allCookies = WebViewCookieUtil.getCookies(url)
        if (allCookies == null) {
            logger.ii("▼url[$url], no cookies")
            return false
        }

        // Reduces each "name=value" entry to its trimmed name and removes duplicates; for example,
        // ["_session=abc", " x=1", "x=2"] becomes [_session, x].
        val cookieNameList = allCookies.map { it.substringBefore('=').trim() }.toSet().toList()
        logger.ii("▼url[$url] cookies: [${cookieNameList.joinToString()}]")

        // ホーム画面に遷移し、かつ必須クッキーがある場合はログインできているとみなす
        if (url.contains("taittsuu.com/home") && cookieNameList.contains("_session")) {
            logger.ii("ログイン完了、HTML取得開始")
            cookiesText = allCookies.joinToString("; ")
            // Loading the javascript: URL runs the snippet in the current page, which sends the
            // whole HTML to processJs.
            binding.dialogWebView.loadUrl(JS_CODE_GET_INNER_HTML)
            return true
        }
        return false
    }

    @JavascriptInterface
    fun processJs(html: String?) {
        // JavaScript interface calls arrive on a WebView background thread, so the view cleanup,
        // the dialog closing and the callback are posted to the main thread.
        Handler(Looper.getMainLooper()).post {
            // Logs at most the first 100 characters of the captured HTML.
            logger.dd("captured html: ${html?.length ?: 0} chars, head[${html?.substring(0, 100.coerceAtMost(html.length))}]")
            cleanupWebView(binding.dialogWebView)
            dialog?.let { DialogUtil.safeCloseDialog(it) }
            listener(true, cookiesText, html)
        }
    }

    private lateinit var listener: (Boolean, String?, String?) -> Unit

    companion object {
        fun startTaittsuuLogin(activity: LoginActivity, clearCookie: Boolean) {
            val dialogPresenter = TaittsuuLoginDialogPresenter(activity, clearCookie)
            dialogPresenter.show { succeeded, cookiesText, html ->
                MyLog.dd("succeeded[$succeeded]")
                // Both values are non-null only on the success path, so a cancel just logs and
                // starts nothing.
                if (cookiesText != null && html != null) {
                    TaittsuuLoginDelegate(activity).startAuth(cookiesText, html)
                }
            }
        }

        private const val LOG_TAG = "[Login]: "
        private const val JS_CODE_GET_INNER_HTML = "javascript:" +
                "Android.processJs(document.getElementsByTagName('html')[0].outerHTML);"
        private const val JS_INTERFACE_NAME = "Android"
    }
}
