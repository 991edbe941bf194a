/*
 * Builds the About screen: it shows the app name and loads a bundled help page into a WebView.
 * Page scripts can open the keyboard-shortcut help through a JavaScript bridge. A long press on
 * the icon toggles debug mode: when it is off, a confirmation dialog turns it on, and when it is
 * on, a menu turns it off or sends a debug log. Each toggle is saved through TPConfig.save, and
 * the back button returns RESULT_OK before finishing.
 */
package com.fennoria.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fennoria.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.presenter.ShowKeyboardShortCutHelpPresenter
import com.fennoria.util.DebugUtil
import com.fennoria.util.TPUtil
import jp.quasatro.util.DebugSettings
import jp.quasatro.util.StringResources
import jp.quasatro.ui.DialogHelper

class AboutActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        // アプリ名
        (findViewById(R.id.app_name_text) as TextView).text = StringResources.load(applicationContext, R.string.main_message)

        // ヘルプhtml
        val webView = findViewById(R.id.web_view) as WebView
        // LOAD_NO_CACHE makes the WebView load the page fresh instead of from its cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // When TPUtil.isApiLevelModern is true the page is about_html/fennoria.html, otherwise
        // about_html/fennoria_classic.html.
        val url = "file:///android_asset/about_html/" + if (TPUtil.isApiLevelModern) "fennoria.html" else "fennoria_classic.html"
        webView.loadUrl(url)
        webView.settings.javaScriptEnabled = true
        // Page scripts reach MyJavaScriptInterface through the global name FennoRiaIF.
        webView.addJavascriptInterface(MyJavaScriptInterface(), "FennoRiaIF")

        // 戻るボタン
        val backbtn = findViewById(R.id.back_button) as Button
        backbtn.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        // アイコン画像
        val imageView = findViewById(R.id.ImageView01) as ImageView
        imageView.isLongClickable = true
        imageView.setOnLongClickListener {
            if (DebugSettings.debugMode) {
                // デバッグモードメニュー
                val builder = DialogHelper.Builder(this@AboutActivity)
                val items = arrayOf<CharSequence>(
                        getString(R.string.debug_mode_cancel),
                        getString(R.string.debug_mode_send_debug_log),
                        getString(R.string.common_cancel))
                builder.setTitle(R.string.debug_mode_menu)
                // which is the index into items: 0 turns debug mode off and saves it, and 1 sends
                // a debug log tagged "about". Index 2, the cancel entry, matches no branch, so it
                // changes nothing.
                builder.setItems(items) { _, which ->
                    when (which) {
                        0 -> {
                            DebugSettings.debugMode = false
                            TPConfig.save(applicationContext)
                            Toast.makeText(applicationContext, R.string.debug_mode_canceled, Toast.LENGTH_SHORT).show()
                        }
                        1 -> DebugUtil.sendDebugLog(this@AboutActivity, "about", "")
                    }
                }
                builder.create().show()

            } else {
                // デバッグモードに移行(confirm)

                val builder = DialogHelper.Builder(this@AboutActivity)
                builder.setTitle(R.string.debug_mode_confirm_title)
                builder.setMessage(R.string.debug_mode_confirm_message)
                // Only the Yes button sets the flag; the No button below has a null listener.
                builder.setPositiveButton("Yes") { _, _ ->
                    DebugSettings.debugMode = true
                    TPConfig.save(applicationContext)
                    Toast.makeText(applicationContext, R.string.debug_mode_entered, Toast.LENGTH_SHORT).show()
                }
                builder.setNegativeButton("No", null)
                builder.show()
            }
            // Returning false reports the long press as not consumed.
            false
        }
    }

    /**
     * Being inner lets the bridge use this activity as the presenter's context.
     */
    private inner class MyJavaScriptInterface {
        /**
         * Only methods with this annotation are callable from page scripts, and those calls arrive
         * on a WebView thread rather than the main thread.
         */
        @JavascriptInterface
        fun showKeyboardShortcuts() {
            ShowKeyboardShortCutHelpPresenter(this@AboutActivity).show()
        }
    }
}
