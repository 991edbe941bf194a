/*
 * Fills the about screen in onCreate: the app name from a string resource, a help page from the
 * app's assets in a WebView, a back button and a long-press handler on the icon. The long press
 * branches on the global TkConfig.debugMode flag, and each change to that flag is followed at once
 * by a save through a new TPConfig.
 */
package com.fennoria.main.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebSettings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.main.databinding.ActivityAboutBinding
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.main_usecase_impl.DebugUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringResources
import jp.quasatro.util.TkConfig
import org.koin.android.ext.android.get

/**
 * The app's name and version with its help page; a long press on the icon turns the debug mode on
 * or off (or sends the debug logs).
 */
class AboutActivity : AppCompatActivity() {

    /**
     * Prefix on this screen's log lines; also handed to TPConfig when saving.
     */
    private val logger = MyLogger("[About] ")

    // injected by AboutActivity_MembersInjector, or else taken from Koin
    lateinit var mainUseCaseProvider: MainUseCaseProvider

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::mainUseCaseProvider.isInitialized) mainUseCaseProvider = get()

        val binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // アプリ名
        binding.appNameText.text = StringResources.load(applicationContext, R.string.main_message)

        // ヘルプhtml
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.loadUrl("file:///android_asset/about_html/fennoria.html")

        // 戻るボタン
        binding.backButton.setOnClickListener {
            // RESULT_OK is set before finish so a caller waiting on a result sees it.
            setResult(Activity.RESULT_OK)
            finish()
        }

        // アイコン画像
        binding.ImageView01.isLongClickable = true
        binding.ImageView01.setOnLongClickListener {
            if (TkConfig.debugMode) {
                // デバッグモードメニュー
                val items = arrayOf<CharSequence>(
                    getString(R.string.debug_mode_cancel),
                    getString(R.string.debug_mode_send_debug_log),
                    getString(R.string.common_cancel)
                )
                AlertDialog.Builder(this)
                    .setTitle(R.string.debug_mode_menu)
                    .setItems(items) { _, which ->
                        when (which) {
                            // which is the tapped item's index in items: 0 turns the mode off, 1
                            // sends the log, and 2 (cancel) matches no branch, so the dialog just
                            // closes.
                            0 -> {
                                TkConfig.debugMode = false
                                // Writes the cleared flag through TPConfig, as the enable path
                                // below does for the set flag.
                                TPConfig(logger).save()
                                Toast.makeText(applicationContext, R.string.debug_mode_canceled, Toast.LENGTH_SHORT).show()
                            }
                            1 -> DebugUtil.sendDebugLog(this, "about", "")
                        }
                    }
                    .show()
            } else {
                // デバッグモードに移行(confirm)
                AlertDialog.Builder(this)
                    .setTitle(R.string.debug_mode_confirm_title)
                    .setMessage(R.string.debug_mode_confirm_message)
                    .setPositiveButton("Yes") { _, _ ->
                        TkConfig.debugMode = true
                        TPConfig(logger).save()
                        Toast.makeText(applicationContext, R.string.debug_mode_entered, Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("No", null)
                    .show()
            }
            // Returning false marks the long click as not consumed, so the view's default
            // long-press handling can still run after the dialog opens.
            false
        }
    }
}
