/*
 * Builds the display settings screen as preference rows bound to TPConfig keys. The rows cover the
 * title bar, tabs, the side menu and other options, with a live Compose preview of the title bar
 * at the top. Rows whose keys are set are read and written through shared preferences by the
 * preference framework. While the fragment is resumed, a change listener reloads TPConfig and
 * copies the title-related flags into a MutableStateFlow, and the preview composable redraws from
 * that flow. Some rows, and the whole Others category, depend on the edition of the host activity.
 */
package com.fennoria.config_impl.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.activity.ComponentActivity
import com.fennoria.auth_api.AccountRepository
import com.fennoria.config_impl.ConfigColor
import com.fennoria.core.AppTitleToolbarUIState
import com.fennoria.core_compose.AppTitleToolbarWithPreview
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.SideMenuBackgroundImageConfig
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.IconicIcon
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.android.ext.android.inject

class DisplaySettingsFragment : ConfigFragmentBase() {
    private val accountRepository by inject<AccountRepository>()
    /**
     * Lazy, so the cast runs only after the fragment is attached. It throws if the host activity
     * is not a ConfigActivity.
     */
    private val parentActivity: ConfigActivity by lazy {
        requireActivity() as ConfigActivity
    }
    private val logger: MyLogger by lazy {
        parentActivity.logger
    }

    // Sample state for the title bar preview
    private val appTitleToolbarUIState: MutableStateFlow<AppTitleToolbarUIState> by lazy {
        // Built once on first access and then only updated through copy(). The text fields are
        // sample values, but the toggles start from the current TPConfig values. For example, with
        // no matching account, screenName is "sample_user" and accountName becomes "@sample_user".
        // The numberOfAccounts field still reflects the real account count.
        MutableStateFlow(
            run {
                val accounts = accountRepository.accounts
                // The lookup may return null, and every field that reads it has a fallback.
                val account = accountRepository.getAccountByAccountId(AccountIdWIN.DEFAULT.orMainAccountIdWIN())
                AppTitleToolbarUIState(
                    isMainAccount = true,
                    numberOfAccounts = accounts.size,
                    title = "Your Name",
                    screenName = account?.screenNameWIN?.stripTwTaiBsInstance ?: "sample_user",
                    accountName = account?.accountAlias ?: "@${account?.screenNameWIN?.stripTwTaiBsInstance ?: "sample_user"}",
                    unreadCount = 25,
                    showAccountInTitle = TPConfig.showAccountOnTitle.value,
                    showAccountName = TPConfig.showAccountNameOnTitle.value,
                    showUnreadCountOnRightOfTitle = TPConfig.showUnreadCountOnRightOfTitle.value,
                    rateLimitLimit = (if (TPConfig.showRateLimitOnTitle.value) "99/100" else null),
                )
            }
        )
    }

    /**
     * The changed key is ignored: any preference change triggers a full reload of the preview
     * flags. It is kept as a field so that the same instance is passed to both register and
     * unregister.
     */
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        updateTitleBarPreviewUIState()
    }

    /**
     * Only the four title-related toggles are refreshed. Title, names, unread count and account
     * count keep the values from the initial state.
     */
    private fun updateTitleBarPreviewUIState() {
        // ロード
        TPConfig(logger).load()
        // Assigning a new copy to the flow is what makes the preview recompose. Mutating the old
        // state would not emit.
        appTitleToolbarUIState.value = appTitleToolbarUIState.value.copy(
            showAccountInTitle = TPConfig.showAccountOnTitle.value,
            showAccountName = TPConfig.showAccountNameOnTitle.value,
            showUnreadCountOnRightOfTitle = TPConfig.showUnreadCountOnRightOfTitle.value,
            rateLimitLimit = (if (TPConfig.showRateLimitOnTitle.value) "99/100" else null),
        )
    }

    /**
     * Called with the host activity and the root screen, and adds every row in display order. Most
     * switches are appended to root right after their category, so they are listed under that
     * header. The background-image row is instead added inside its category.
     */
    override fun addPreferenceContents(
        activity: ComponentActivity,
        root: PreferenceScreen
    ) {
        val parentActivity = activity as ConfigActivity
        val edition = parentActivity.edition
        // In this edition the unread-count and rate-limit switches and the whole Others category
        // are left out.
        val isたいぺん = edition.isたいぺん()

        // カテゴリ：タイトルバー
        run {
            val category = PreferenceCategory(activity)
            category.setTitle(R.string.theme_actionbar)
            category.setKey("title_bar")
            root.addPreference(category)

            // The preview observes the same flow that updateTitleBarPreviewUIState writes, so
            // toggling the switches below redraws it.
            category.addPreference(
                ComposePreference(activity) {
                    AppTitleToolbarWithPreview(appTitleToolbarUIState)
                }
            )

            // タイトル行の表示設定
            run {
                val accountOnTitle = SwitchPreferenceCompat(activity)
                accountOnTitle.key = TPConfig.showAccountOnTitle.prefKey
                accountOnTitle.setTitle(R.string.config_account_on_title)
                accountOnTitle.setSummary(R.string.config_account_on_title_summary)
                setIcon(accountOnTitle, EntypoIcon.INFO, ConfigColor.APP)
                // Used when the key has no stored value yet, so the switch and TPConfig agree on
                // first run.
                accountOnTitle.setDefaultValue(TPConfig.showAccountOnTitle.defaultValue)
                root.addPreference(accountOnTitle)

                val accountNameOnTitle = SwitchPreferenceCompat(activity)
                accountNameOnTitle.key = TPConfig.showAccountNameOnTitle.prefKey
                accountNameOnTitle.setTitle(R.string.config_account_name_on_title)
                accountNameOnTitle.setSummary(R.string.config_account_name_on_title_summary)
                setIcon(accountNameOnTitle, EntypoIcon.INFO, ConfigColor.APP)
                accountNameOnTitle.setDefaultValue(TPConfig.showAccountNameOnTitle.defaultValue)
                root.addPreference(accountNameOnTitle)

                if (!isたいぺん) {
                    val unreadCount = SwitchPreferenceCompat(activity)
                    unreadCount.key = TPConfig.showUnreadCountOnRightOfTitle.prefKey
                    unreadCount.setTitle(R.string.config_unread_count_on_right_of_title)
                    unreadCount.setSummary(R.string.config_unread_count_on_right_of_title_summary)
                    setIcon(unreadCount, EntypoIcon.COMMENT, ConfigColor.APP)
                    unreadCount.setDefaultValue(TPConfig.showUnreadCountOnRightOfTitle.defaultValue)
                    root.addPreference(unreadCount)
                }

                // 自動非表示ツールバー
                val autoHideToolbar = SwitchPreferenceCompat(activity)
                autoHideToolbar.key = TPConfig.enableAutoHideToolbar.prefKey
                autoHideToolbar.setTitle(R.string.config_auto_hide_toolbar)
                autoHideToolbar.setSummary(R.string.config_auto_hide_toolbar_summary)
                setIcon(autoHideToolbar, EntypoIcon.INFO, ConfigColor.APP)
                autoHideToolbar.setDefaultValue(TPConfig.enableAutoHideToolbar.defaultValue)
                root.addPreference(autoHideToolbar)

                // Shown only when the edition is neither light nor たいぺん. When it is hidden, the
                // preview still follows the stored showRateLimitOnTitle value.
                if (!edition.isLight() && !isたいぺん) {
                    val rateLimit = SwitchPreferenceCompat(activity)
                    rateLimit.key = TPConfig.showRateLimitOnTitle.prefKey
                    rateLimit.setTitle(R.string.config_show_rate_limit_on_title)
                    rateLimit.setSummary(R.string.config_show_rate_limit_on_title_summary)
                    // With this flag on, the preview shows the sample "99/100"; with it off,
                    // rateLimitLimit is null.
                    rateLimit.setDefaultValue(TPConfig.showRateLimitOnTitle.defaultValue)
                    setIcon(rateLimit, EntypoIcon.HOURGLASS, ConfigColor.APP)
                    root.addPreference(rateLimit)
                }
            }
        }

        // カテゴリ：タブ
        run {
            val category = PreferenceCategory(activity)
            category.setTitle(R.string.theme_tab)
            category.setKey("tab")
            root.addPreference(category)

            val tabIcon = SwitchPreferenceCompat(activity)
            tabIcon.key = TPConfig.showTabIcon.prefKey
            tabIcon.setTitle(R.string.config_tab_icon)
            tabIcon.setSummary(R.string.config_tab_icon_summary)
            setIcon(tabIcon, EntypoIcon.INFO, ConfigColor.APP)
            tabIcon.setDefaultValue(TPConfig.showTabIcon.defaultValue)
            root.addPreference(tabIcon)

            val hideTabBarOnLandscape = SwitchPreferenceCompat(activity)
            // This key is a literal, not a TPConfig pref key, so it must match wherever else the
            // value is read. If unset, it defaults to true.
            hideTabBarOnLandscape.key = "HideTabBarOnLandscape"
            hideTabBarOnLandscape.setTitle(R.string.config_hide_tab_bar_on_landscape)
            setIcon(hideTabBarOnLandscape, EntypoIcon.LANDSCAPE_DOC, ConfigColor.APP)
            hideTabBarOnLandscape.setDefaultValue(true)
            root.addPreference(hideTabBarOnLandscape)
        }

        // カテゴリ：サイドメニュー
        run {
            val category = PreferenceCategory(activity)
            category.setTitle(R.string.config_side_menu_category)
            category.setKey("side_menu")
            root.addPreference(category)

            val backgroundImage = ListPreference(activity)
            backgroundImage.key = TPConfig.sideMenuBackgroundImage.prefKey
            backgroundImage.setTitle(R.string.config_side_menu_background_image)
            // ListPreference fills "%s" with the label of the currently selected entry.
            backgroundImage.summary = "%s"
            // (label, value)
            val items = arrayOf(
                Pair(R.string.config_side_menu_background_image_background_of_profile, SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.toString()),
                Pair(R.string.config_side_menu_background_image_below_profile, SideMenuBackgroundImageConfig.SHOW_BELOW_PROFILE.toString()),
                Pair(R.string.config_photo_size_hide, SideMenuBackgroundImageConfig.INVISIBLE.toString()),
            )
            // Labels and values come from the same items array, so entries[i] always pairs with
            // entryValues[i]. Reordering items keeps the pairs aligned.
            backgroundImage.entries = items.map { getString(it.first) }.toTypedArray()
            backgroundImage.entryValues = items.map { it.second }.toTypedArray()
            // The default is stored in the same toString() form as the entry values, so it matches
            // one of the three choices.
            backgroundImage.setDefaultValue(TPConfig.sideMenuBackgroundImage.defaultValue.toString())
            setIcon(backgroundImage, EntypoIcon.PICTURE, ConfigColor.APP)
            category.addPreference(backgroundImage)
        }

        // カテゴリ：その他
        run {
            // The category header and all of its rows are created only inside this check, so
            // nothing from Others is added in that edition.
            if (!isたいぺん) {
                val category = PreferenceCategory(activity)
                category.setTitle(R.string.another_menu)
                category.setKey("others")
                root.addPreference(category)

                // RTやいいね時に Snackbar を表示
                val snackbarNotice = SwitchPreferenceCompat(activity)
                snackbarNotice.key = TPConfig.useSnackbarForLikeRTNotice.prefKey
                // Chooses one of the three title strings according to the edition. The summary
                // below works the same way.
                snackbarNotice.setTitleWithAppStyle(
                    R.string.config_snackbar_for_like_rt_notice_fennoria,
                    R.string.config_snackbar_for_like_rt_notice_zonepane,
                    R.string.config_snackbar_for_like_rt_notice_taipane,
                    edition
                )
                snackbarNotice.setSummaryWithAppStyle(
                    R.string.config_snackbar_for_like_rt_notice_summary_fennoria,
                    R.string.config_snackbar_for_like_rt_notice_summary_zonepane,
                    R.string.config_snackbar_for_like_rt_notice_summary_taipane,
                    edition
                )
                setIcon(snackbarNotice, IconicIcon.COMMENT, ConfigColor.APP)
                snackbarNotice.setDefaultValue(TPConfig.useSnackbarForLikeRTNotice.defaultValue)
                root.addPreference(snackbarNotice)

                // 画像のアニメーション効果を有効化
                val imageAnimation = SwitchPreferenceCompat(activity)
                imageAnimation.key = TPConfig.useImageAlphaAnimation.prefKey
                imageAnimation.setTitle(R.string.config_image_animation)
                imageAnimation.setSummary(R.string.config_image_animation_summary)
                setIcon(imageAnimation, EntypoIcon.PICTURE, ConfigColor.APP)
                imageAnimation.setDefaultValue(TPConfig.useImageAlphaAnimation.defaultValue)
                root.addPreference(imageAnimation)

                // 快速スクロールバーの有効化
                val fastScroll = SwitchPreferenceCompat(activity)
                fastScroll.key = TPConfig.enableFastScroll.prefKey
                fastScroll.setTitle(R.string.config_enable_fast_scroll)
                fastScroll.setSummary(R.string.config_enable_fast_scroll_summary)
                fastScroll.setDefaultValue(TPConfig.enableFastScroll.defaultValue)
                setIcon(fastScroll, EntypoIcon.ARROW_COMBO, ConfigColor.APP)
                root.addPreference(fastScroll)

                // お気に入り機能の利用
                if (edition.hasTwitterSupport) {
                    val favorite = SwitchPreferenceCompat(activity)
                    favorite.key = "UseFavorite"
                    favorite.setTitle(R.string.config_use_favorite)
                    favorite.setSummary(R.string.config_use_favorite_summary)
                    setIcon(favorite, EntypoIcon.STAR, ConfigColor.APP)
                    favorite.setDefaultValue(false)
                    root.addPreference(favorite)
                }
            }
        }
    }

    /**
     * Unregisters here, paired with onResume, so preference changes made while the screen is not
     * in the foreground do not update the preview.
     */
    override fun onPause() {
        super.onPause()
        // リスナー登録解除
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Registers here each time the fragment resumes. Because the listener is the single listener
     * field, registering repeatedly does not stack different instances.
     */
    override fun onResume() {
        super.onResume()
        // リスナー登録
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Reloads the current theme after the view exists, because the title colour may have been
     * changed on the theme screen, as the log message notes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd { "テーマ画面でタイトル色が書き換わっている場合があるので再ロードする" }
        Theme.currentTheme.load()
    }
}
