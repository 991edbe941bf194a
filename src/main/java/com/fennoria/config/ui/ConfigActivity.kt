package com.fennoria.config.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import com.fennoria.common.AppInjector
import com.fennoria.config.R
import com.fennoria.config.databinding.ActivityConfigBinding
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThemeColor
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLog

class ConfigActivity : AppCompatActivity() {
    lateinit var sharedUtilProvider: SharedUtilProvider
    private lateinit var binding: ActivityConfigBinding
    private lateinit var viewModel: ConfigActivityViewModel

    val adDelegate: ConfigActivityAdDelegate = ConfigActivityAdDelegateImpl()

    private fun restoreToolbarForDesignTweetCapture() {
        // ToolBarを通常状態に戻す
        val navController = findNavController(R.id.main_nav_host)
        // Title and share button are rebuilt from the current destination, undoing
        // showSimpleToolbarForDesignTweetCapture.
        val destination = navController.currentDestination
        setRawTitle(destination?.label)
        showUpButton(true)
        updateShareToolbarButton(navController.currentDestination)
    }

    private fun setRawTitle(title: CharSequence?) {
        val actionBar = supportActionBar!!
        val actionBarTitleTextView = actionBar.customView.findViewById<TextView>(R.id.alternativeTitle)
        actionBarTitleTextView.text = title
    }

    private fun showSimpleToolbarForDesignTweetCapture() {
        // ToolBarを簡素化する
        setRawTitle((getString(R.string.title_activity_twit_pane)))
        showUpButton(false)
        updateShareToolbarButton(null)
    }

    private fun showUpButton(show: Boolean) {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(show)
        actionBar?.setHomeButtonEnabled(show)
    }

    private fun updateShareToolbarButton(destination: NavDestination?) {
        MyLog.dd("${destination?.id}, ${destination?.label}, ${destination?.navigatorName}")
        val actionBar = supportActionBar!!
        val actionBarShareButton = actionBar.customView.findViewById<ImageButton>(R.id.shareButton)

        // Only the theme settings screen shows the share button; a null destination always hides
        // it, which is how the simplified toolbar drops it.
        if (destination?.id == R.id.themeConfigFragment) {
            actionBarShareButton.visibility = View.VISIBLE
            actionBarShareButton.setImageDrawable(TPIcons.shareWithOtherApps.defaultColor().toDrawable(this))
            actionBarShareButton.contentDescription = getString(R.string.menu_share)
            // The click listener is set again on each call, so only one is ever attached.
            actionBarShareButton.setOnClickListener {
                viewModel.selectShareButton()
            }
        } else {
            actionBarShareButton.visibility = View.GONE
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // The ad delegate sees the result before the base class does.
        adDelegate.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)

        MyLog.d("ConfigActivity.onActivityResult: request[$requestCode] result[$resultCode] data[$data]")
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection, app config, theme and orientation must all run before super.onCreate, because
        // the theme has to be in place before the window and content view are built.
        AppInjector.inject(this)

        sharedUtilProvider.setupApplicationConfig(this)

        sharedUtilProvider.setTheme(this, ThemeType.WithToolbar)

        SharedUtil.setRequestedOrientation(this)

        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(ConfigActivityViewModel::class.java)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_config)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this

        // The toolbar must be set as the action bar first; every later supportActionBar!! here and
        // in the helpers throws before that.
        setSupportActionBar(binding.toolbar1)

        val actionBar = supportActionBar!!

        // Actionbar表示カスタマイズ
        val inflater = LayoutInflater.from(this)
        val customView = inflater.inflate(R.layout.actionbar_custom_item_config_activity, null) as LinearLayout
        // Both -1 values are MATCH_PARENT, so the custom view fills the whole action bar.
        actionBar.setCustomView(customView, ActionBar.LayoutParams(-1, -1))
        actionBar.setDisplayShowCustomEnabled(true)

        // ステータスバーの色を変更する
        SharedUtil.setStatusBarColor(window, ThemeColor.getStatusBarColor())

        // ActionBar背景色変更
        actionBar.setBackgroundDrawable(ColorDrawable(ThemeColor.getActionBarColor().value))

        // タイトル
        val actionBarTitleTextView = customView.findViewById<TextView>(R.id.alternativeTitle)
        actionBarTitleTextView.setText(title)

        setRawTitle((getString(R.string.title_activity_config)))

        actionBar.elevation = resources.getDimensionPixelSize(R.dimen.elevation).toFloat()

        adDelegate.onCreate(this, intent)

        // for Toolbar
        viewModel.onShowSimpleToolbar.observe(this) {
            showSimpleToolbarForDesignTweetCapture()
        }
        viewModel.onRestoreToolbar.observe(this) {
            restoreToolbarForDesignTweetCapture()
        }

        val navController = findNavController(R.id.main_nav_host)
        val appBarConfiguration = AppBarConfiguration
            .Builder(navController.graph)
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }.build()
        // navigateUp is called directly on the controller in onSupportNavigateUp, so this
        // configuration mainly drives the up arrow shown for each destination.
        setupActionBarWithNavController(navController, appBarConfiguration)

        // The listener is also called at once for the current destination, so it replaces the
        // fixed title set above.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            // タイトル
            actionBarTitleTextView.text = destination.label
            // 共有ボタン
            updateShareToolbarButton(destination)
        }

        try {
            // モードに合わせて対応する設定画面に直接遷移させる
            val mode = intent.getIntExtra("ConfigMode", 1)
            // Mode 1, missing or unknown keeps the start destination; the return only ends
            // onCreate, and nothing follows it.
            val action = when (mode) {
                2 ->
                    R.id.action_global_publishSettingsFragment // 投稿設定へ遷移
                3 ->
                    R.id.action_global_searchSettingsFragment // 検索設定へ遷移
                4 ->
                    R.id.action_global_adfreeFragment // 広告非表示画面へ遷移
                else ->
                    return // 何もしない
            }
            // A navigation failure is only logged, and the activity stays on the start
            // destination.
            navController.navigate(action)
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.main_nav_host)
        return navController.navigateUp()
    }

    fun restartThemeConfigFragment() {
        // ConfigActivity再起動(テーマ設定画面へ)
        val intent = Intent(this, ConfigActivity::class.java)
        intent.putExtra("RestartForThemeConfig", true)
        startActivity(intent)
        // Finishing after startActivity swaps this instance for the new one.
        finish()
    }
}
