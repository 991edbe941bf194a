/*
 * Builds a single-page browser from intent extras. onCreate applies config and theme, reads the
 * URL, and either finishes at once or wires the WebView and the footer buttons. The WebView's own
 * history drives back navigation for both the footer button and the system back key. Its state
 * survives recreation through the saved Bundle, and its paused state and destruction follow the
 * activity lifecycle. Every lifecycle method checks that webView was initialized, because onCreate
 * can finish before assigning it.
 */
package com.fennoria.classic_browser

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkBrowserUtil
import jp.quasatro.util.TkWebViewUtil
import org.koin.android.ext.android.inject

/**
 * The in-app browser: shows LOCATION in a WebView with a footer of back, reload, scroll to top /
 * bottom and open-in-browser buttons. The external browser opens BROWSER_URL when the caller gave
 * one (the page a media link came from), else the page shown.
 */
class ClassicBrowserActivity : AppCompatActivity() {

    val sharedUtilProvider: SharedUtilProvider by inject()

    private val logger = MyLogger("[ClassicBrowser]: ")

    private lateinit var webView: WebView

    private var browserUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so the theme applies to the window and
        // to the inflated layout.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.NoToolbar)

        super.onCreate(savedInstanceState)
        setContentView(ClassicBrowserResources.layout.activity_browser)

        val url = intent.getStringExtra("LOCATION")
        browserUrl = intent.getStringExtra("BROWSER_URL")
        logger.dd { "url[$url], browserUrl[$browserUrl]" }
        // Without LOCATION there is nothing to show. Returning here leaves webView unassigned,
        // which the later lifecycle methods guard against.
        if (url == null) {
            finish()
            return
        }

        webView = requireViewById(ClassicBrowserResources.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        // Links open inside this screen
        webView.webViewClient = WebViewClient()

        setupButtons()

        // On recreation the saved WebView state is restored instead of reloading. restoreState
        // returns null when the Bundle holds no usable state, and then the original URL is loaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(url)
        }
    }

    private fun setupButtons() {
        requireViewById<View>(ClassicBrowserResources.id.back_image_button).setOnClickListener {
            // Walks back through the WebView's history first and closes the screen only when no
            // earlier page is left.
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }
        requireViewById<View>(ClassicBrowserResources.id.reload_button).setOnClickListener {
            webView.reload()
        }
        requireViewById<View>(ClassicBrowserResources.id.scroll_to_top_button).setOnClickListener {
            webView.pageUp(true)
        }
        requireViewById<View>(ClassicBrowserResources.id.scroll_to_bottom_button).setOnClickListener {
            webView.pageDown(true)
        }
        requireViewById<View>(ClassicBrowserResources.id.open_browser_button).setOnClickListener {
            // BROWSER_URL takes precedence over the page currently shown.
            TkBrowserUtil.openExternalBrowser(this, browserUrl ?: webView.url)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            TkWebViewUtil.updateWebViewResumeState(webView, true)
        }
    }

    override fun onPause() {
        if (::webView.isInitialized) {
            TkWebViewUtil.updateWebViewResumeState(webView, false)
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            // Destroyed before super.onDestroy, so the WebView releases its resources while the
            // activity still exists.
            webView.destroy()
        }
        super.onDestroy()
    }
}
