/*
 * Hosts the theme settings screen. onCreate resolves the dark-or-main theme name, loads that theme
 * into the view model and applies the window theme, status bar colour and orientation before
 * super.onCreate. It then installs a custom action bar view and places ThemeConfigFragment in the
 * nav host. A collector that is active only while the activity is resumed turns view model effects
 * into toolbar changes, switching between a plain app-title toolbar for design capture and the
 * normal one with title, up button and share button. restartThemeConfigActivity relaunches the
 * screen with a flag extra and finishes the current instance.
 */
package com.fennoria.config_impl.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.activity.viewModels
import androidx.navigation.findNavController
import com.fennoria.config_impl.R
import com.fennoria.config_impl.databinding.ActivityThemeConfigBinding
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.R as SharedCoreResourceR
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class ThemeConfigActivity : AppCompatActivity() {

    private val sharedUtilProvider: SharedUtilProvider by inject()

    private val viewModel: ThemeConfigViewModel by viewModels()

    val logger: MyLogger by lazy { MyLogger("[ThemeConfig]: ") }

    private lateinit var binding: ActivityThemeConfigBinding

    /**
     * Only the two toolbar effects change anything in the activity; Reload and ShareButtonSelected
     * arrive on the same flow but need no action here.
     */
    private fun handleEffect(effect: ThemeConfigViewModel.Effect) {
        when (effect) {
            is ThemeConfigViewModel.Effect.ShowSimpleToolbar -> {
                showSimpleToolbarForDesignTweetCapture()
            }

            is ThemeConfigViewModel.Effect.RestoreToolbar -> {
                restoreToolbarForDesignTweetCapture()
            }

            is ThemeConfigViewModel.Effect.Reload -> {
                // do nothing
            }

            is ThemeConfigViewModel.Effect.ShareButtonSelected -> {
                // do nothing
            }
        }
    }

    private fun restoreToolbarForDesignTweetCapture() {
        try {
            // If no NavController can be found for main_nav_host, the IllegalStateException is
            // logged and the title stays unchanged, while the up and share buttons are still
            // restored below.
            setRawTitle(findNavController(R.id.main_nav_host).currentDestination?.label)
        } catch (e: IllegalStateException) {
            logger.ee(e)
        }
        showUpButton(true)
        updateShareToolbarButton(true)
    }

    private fun setRawTitle(title: CharSequence?) {
        // Relies on the custom action bar view installed in onCreate, so calling this before that
        // setup fails on the non-null assertion or on a missing view.
        val actionBar: androidx.appcompat.app.ActionBar = supportActionBar!!
        actionBar.customView.findViewById<TextView>(R.id.alternativeTitle)!!.text = title
    }

    private fun showSimpleToolbarForDesignTweetCapture() {
        setRawTitle(getString(SharedCoreResourceR.string.title_activity_twit_pane))
        showUpButton(false)
        updateShareToolbarButton(false)
    }

    private fun showUpButton(show: Boolean) {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(show)
            it.setHomeButtonEnabled(show)
        }
    }

    /**
     * Showing the button also re-sets its icon, description and click listener, so each restore
     * leaves it fully configured; hiding uses GONE so it takes no space in the toolbar.
     */
    private fun updateShareToolbarButton(show: Boolean) {
        val actionBar: androidx.appcompat.app.ActionBar = supportActionBar!!
        val shareButton = actionBar.customView.findViewById<ImageButton>(R.id.shareButton)!!
        if (show) {
            shareButton.visibility = View.VISIBLE
            shareButton.setImageDrawable(TPIcons.shareWithOtherApps.defaultColor().toDrawable(this))
            shareButton.contentDescription = getString(PublicResourceR.string.menu_share)
            // The click is only reported to the view model, which decides what sharing does.
            shareButton.setOnClickListener {
                viewModel.selectShareButton()
            }
        } else {
            shareButton.visibility = View.GONE
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        // アプリ内の共通設定（言語設定など）
        sharedUtilProvider.setupApplicationConfig(this, logger)

        // ダークテーマかどうか
        val tpConfig = TPConfig(logger)
        val themeName = tpConfig.getCurrentDarkOrMainThemeName(this)
        // The theme id is set first because load() and the isLightTheme check below both act on
        // the theme chosen here.
        viewModel.theTheme.setIdByThemeName(themeName)
        logger.ii("theme: ${viewModel.theTheme.id.name}")

        // テーマ切り替え
        viewModel.theTheme.load()
        viewModel.loadDefaultTheme()
        sharedUtilProvider.setTheme(
            this,
            ThemeType.WithToolbarConfig,
            viewModel.theTheme.isLightTheme,
        )

        // ステータスバーの色（テーマに応じたカラー）
        SharedUtil.setStatusBarColorAsCurrentThemeColor(window)

        // 画面の向き
        SharedUtil.setRequestedOrientation(this)

        // Theme, status bar and orientation are applied before super.onCreate so that the views
        // created afterwards use the selected theme.
        super.onCreate(savedInstanceState)

        binding = ActivityThemeConfigBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // ツールバーをアクションバーとして設定
        setSupportActionBar(binding.toolbar1)

        // カスタムアクションバー
        val layoutParams = androidx.appcompat.app.ActionBar.LayoutParams(
            androidx.appcompat.app.ActionBar.LayoutParams.MATCH_PARENT,
            androidx.appcompat.app.ActionBar.LayoutParams.MATCH_PARENT
        )
        // The action bar exists after setSupportActionBar above, so the non-null assertion inside
        // let holds here.
        supportActionBar.let {
            val customView = LayoutInflater.from(this).inflate(R.layout.actionbar_custom_item_theme_config_activity, null) as LinearLayout
            it!!.setCustomView(customView, layoutParams)
            it.setDisplayShowCustomEnabled(true)
            it.setBackgroundDrawable(
                ColorDrawable(Theme.currentTheme.actionBarColor.value)
            )
            it.setElevation(
                resources.getDimensionPixelSize(SharedCoreResourceR.dimen.elevation).toFloat()
            )
        }
        // Initial title before any navigation; later restores take the label of the current nav
        // destination instead.
        setRawTitle(getString(PublicResourceR.string.config_theme))

        lifecycleScope.launch {
            // Effects are handled only while the activity is resumed; collection is cancelled on
            // pause and restarted on the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect {
                        handleEffect(it)
                    }
                }
            }
        }

        // 最初のFragmentを登録
        supportFragmentManager.beginTransaction().replace(
            R.id.main_nav_host,
            ThemeConfigFragment(),
        ).commit()

        // Starts in the normal toolbar state, matching what restoreToolbarForDesignTweetCapture
        // produces.
        updateShareToolbarButton(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is delegated to the nav controller, which returns false when there is no
        // earlier destination to go back to.
        return findNavController(R.id.main_nav_host).navigateUp()
    }

    fun restartThemeConfigActivity() {
        val intent = Intent(this, ThemeConfigActivity::class.java)
        // The new instance re-runs onCreate, so it reapplies whatever theme is current. finish
        // then removes this one, leaving a single theme screen on the stack.
        intent.putExtra("RestartForThemeConfig", true)
        startActivity(intent)
        finish()
    }

}
