/*
 * Hosts the settings pages in one activity, swapping fragments in the main_nav_host container.
 * onCreate applies app config, theme and orientation before super.onCreate, installs a custom
 * action bar view, and on a fresh start puts ConfigMainFragment in the container and may open a
 * page chosen by the "ConfigMode" extra. navigate maps action ids to pages and pushes them on the
 * back stack, except theme settings, which start a separate activity. A back-stack listener then
 * retitles the bar, toggles the up button and hides the share button, and up navigation pops that
 * stack.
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
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.Fragment
import com.fennoria.config_impl.R
import com.fennoria.domain.EditionType
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.main_usecase_api.EditionDetector
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

class ConfigActivity : AppCompatActivity() {
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val editionDetector: EditionDetector by inject()
    /**
     * Assigned in onCreate through ViewModelProvider, so it survives recreation.
     */
    private lateinit var viewModel: ConfigActivityViewModel

    /**
     * Receives onCreate and every activity result this activity gets.
     */
    val adDelegate: ConfigActivityAdDelegate = ConfigActivityAdDelegateImpl()

    val logger = MyLogger("[Config]: ")

    /**
     * The settings pages that differ between editions (confirmations, tap actions) read it.
     */
    val edition: EditionType
        get() = editionDetector.editionType

    /**
     * Depends on the custom view installed in onCreate; before that, customView is null and this
     * throws.
     */
    private fun setRawTitle(title: CharSequence?) {
        val actionBar = supportActionBar!!
        val actionBarTitleTextView = actionBar.customView.findViewById<TextView>(R.id.alternativeTitle)!!
        actionBarTitleTextView.text = title
    }

    /**
     * Both calls are needed, one to draw the arrow and one to make it clickable; with no action
     * bar, nothing happens.
     */
    private fun showUpButton(show: Boolean) {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(show)
        actionBar?.setHomeButtonEnabled(show)
    }

    private fun updateShareToolbarButton(page: Fragment?) {
        MyLog.dd("page[$page]")
        // The theme settings (the one page with a share button) are their own activity
        // (ThemeConfigActivity), so no page here shows it.
        val actionBar = supportActionBar!!
        // Hidden whatever the page is; the page is only logged.
        actionBar.customView.findViewById<ImageButton>(R.id.shareButton)!!.visibility = View.GONE
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // The delegate sees the result before super passes it on to the fragments.
        adDelegate.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)

        MyLog.d("ConfigActivity.onActivityResult: request[$requestCode] result[$resultCode] data[$data]")
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        // These three steps come before super.onCreate so the theme and orientation are in effect
        // before any view is created.
        sharedUtilProvider.setupApplicationConfig(this, logger)

        sharedUtilProvider.setTheme(this, ThemeType.WithToolbar)

        SharedUtil.setRequestedOrientation(this)

        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[ConfigActivityViewModel::class.java]
        setContentView(R.layout.activity_config)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar1))

        val actionBar = supportActionBar!!

        // Actionbar表示カスタマイズ
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent, so its size comes only from the layout params passed to
        // setCustomView below.
        val customView = inflater.inflate(R.layout.actionbar_custom_item_config_activity, null) as LinearLayout
        // MATCH_PARENT both ways, so the custom view fills the whole action bar.
        actionBar.setCustomView(customView, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT))
        actionBar.setDisplayShowCustomEnabled(true)

        // ステータスバーの色を変更する
        SharedUtil.setStatusBarColorAsCurrentThemeColor(window)

        // ActionBar背景色変更
        actionBar.setBackgroundDrawable(ColorDrawable(Theme.currentTheme.actionBarColor.value))

        // タイトル
        val actionBarTitleTextView = customView.findViewById<TextView>(R.id.alternativeTitle)!!
        actionBarTitleTextView.setText(title)

        // Overrides the activity title set just above; the page title set after the first page is
        // placed overrides it again.
        setRawTitle((getString(R.string.title_activity_config)))

        // The dimension resource is converted to pixels, then to the float the action bar expects.
        actionBar.elevation = resources.getDimensionPixelSize(R.dimen.elevation).toFloat()

        adDelegate.onCreate(this, intent)

        // The pages are swapped in the host by the action ids the navigation graph had
        // (androidx.navigation is not in this build); the title follows the page shown.
        supportFragmentManager.addOnBackStackChangedListener {
            // Runs after each committed back-stack change, so the title always follows the page
            // now in the container.
            val page = supportFragmentManager.findFragmentById(R.id.main_nav_host)
            actionBarTitleTextView.text = pageTitleOf(page)
            // The up button shows only when a page has been pushed; a count of 0 means the main
            // page.
            showUpButton(supportFragmentManager.backStackEntryCount > 0)
            updateShareToolbarButton(page)
        }
        // Only on a fresh start; after recreation the fragment manager restores the page and back
        // stack itself. commitNow places the page at once so the lookup below finds it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_nav_host, ConfigMainFragment())
                .commitNow()
        }
        // Needed because the listener fires only on back-stack changes; the main page falls to the
        // else branch of pageTitleOf.
        actionBarTitleTextView.text = pageTitleOf(supportFragmentManager.findFragmentById(R.id.main_nav_host))

        try {
            // モードに合わせて対応する設定画面に直接遷移させる
            val mode = intent.getIntExtra("ConfigMode", 1)
            // For example, the SEARCH mode value selects the search action, which pushes
            // SearchSettingsFragment; any other mode returns without opening a page.
            val action = when (mode) {
                ConfigMode.PUBLISH.value ->
                    R.id.action_global_publishSettingsFragment // 投稿設定へ遷移
                ConfigMode.SEARCH.value ->
                    R.id.action_global_searchSettingsFragment // 検索設定へ遷移
                ConfigMode.AD.value ->
                    R.id.action_global_adfreeFragment // 広告非表示画面へ遷移
                else ->
                    return // 何もしない
            }
            // Skipped on recreation so the restored stack does not get the same page pushed a
            // second time.
            if (savedInstanceState == null) navigate(action)
        } catch (e: Exception) {
            // Any failure is only logged, so the activity still shows the main page.
            MyLog.e(e)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning false with an empty stack leaves up handling to the default; otherwise the pop
        // triggers the listener that retitles.
        if (supportFragmentManager.backStackEntryCount == 0) return false
        supportFragmentManager.popBackStack()
        return true
    }

    /**
     * Opens the page an action id of the settings graph leads to; an id with no page in the build
     * throws IllegalArgumentException, as the graph did for an unknown action.
     */
    fun navigate(actionId: Int) {
        // Nothing is pushed here, so the back stack, title and up button stay as they are.
        if (actionId == R.id.action_mainFragment_to_themeConfigFragment) {
            // The theme settings are their own activity (it restarts itself to apply a theme).
            startActivity(Intent(this, ThemeConfigActivity::class.java))
            return
        }
        // For publish, search and adfree, the main-page action and the global action lead to the
        // same page.
        val page: Fragment = when (actionId) {
            R.id.action_mainFragment_to_confirmSettingsFragment -> ConfirmSettingsFragment()
            R.id.action_mainFragment_to_debugSettingsFragment -> DebugSettingsFragment()
            R.id.action_mainFragment_to_backupSettingsFragment -> BackupSettingsFragment()
            R.id.action_mainFragment_to_advancedSettingsFragment -> AdvancedSettingsFragment()
            R.id.action_mainFragment_to_displaySettingsFragment -> DisplaySettingsFragment()
            R.id.action_mainFragment_to_timelineDisplaySettings -> TimelineDisplaySettingsFragment()
            R.id.action_mainFragment_to_timelineSettingsFragment -> TimelineSettingsFragment()
            R.id.action_mainFragment_to_imageViewerSettingsFragment -> ImageViewerSettingsFragment()
            R.id.action_mainFragment_to_bottomToolbarConfigFragment -> BottomToolbarConfigFragment()
            R.id.action_mainFragment_to_menuIconColorFragment -> MenuIconColorFragment()
            R.id.action_mainFragment_to_publishSettingsFragment,
            R.id.action_global_publishSettingsFragment -> PublishSettingsFragment()
            R.id.action_mainFragment_to_messageSettingsFragment -> MessageSettingsFragment()
            R.id.action_mainFragment_to_notificationSettingsFragment -> NotificationSettingsFragment()
            R.id.action_mainFragment_to_moviePlayerSettingsFragment -> MoviePlayerSettingsFragment()
            R.id.action_mainFragment_to_muteSettingsFragment -> MuteSettingsFragment()
            R.id.action_mainFragment_to_searchSettingsFragment,
            R.id.action_global_searchSettingsFragment -> SearchSettingsFragment()
            R.id.action_mainFragment_to_adfreeFragment,
            R.id.action_global_adfreeFragment -> AdfreeSettingsFragment()
            else -> throw IllegalArgumentException("no page for action ${resources.getResourceEntryName(actionId)}")
        }
        // addToBackStack lets back and up return to the previous page; commit runs later, and the
        // listener updates the bar then.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_nav_host, page)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Needs a branch for each page navigate can open; a null or unlisted page, such as the main
     * one, gets the activity title.
     */
    private fun pageTitleOf(page: Fragment?): String = getString(
        when (page) {
            is ConfirmSettingsFragment -> R.string.config_confirm_settings_category
            is DebugSettingsFragment -> R.string.config_debug_settings_category
            is BackupSettingsFragment -> R.string.config_backup_settings_category
            is AdvancedSettingsFragment -> R.string.config_advanced_settings_category
            is DisplaySettingsFragment -> R.string.config_display_settings_category
            is TimelineDisplaySettingsFragment -> R.string.config_timeline_display_settings_category
            is TimelineSettingsFragment -> R.string.config_timeline_settings_category
            is ImageViewerSettingsFragment -> R.string.config_image_viewer_settings_category
            is BottomToolbarConfigFragment -> R.string.config_toolbar
            is MenuIconColorFragment -> R.string.config_menu_icon_color
            is PublishSettingsFragment -> R.string.config_post_category
            is MessageSettingsFragment -> R.string.config_message_settings_category
            is NotificationSettingsFragment -> R.string.config_notification_category
            is MoviePlayerSettingsFragment -> R.string.config_movie_player_settings_category
            is MuteSettingsFragment -> R.string.config_mute_settings_category
            is SearchSettingsFragment -> R.string.config_search_category
            is AdfreeSettingsFragment -> R.string.config_adfree_category
            else -> R.string.title_activity_config
        }
    )
}
