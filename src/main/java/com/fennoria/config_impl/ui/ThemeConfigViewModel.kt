/*
 * Backs the theme settings screen. It holds the theme being edited and a default theme in a state
 * flow, and it changes the edited theme's fields in place for one color slot at a time. After each
 * change it saves the theme through ThemePreference and emits a one-shot Reload effect so the
 * screen redraws. Preview timeline rows are read from raw resources, using Twitter or Mastodon
 * samples depending on the edition. restoreDefault, restoreDefaultAll and isDefaultColor read
 * defaultTheme, which has default values only after loadDefaultTheme has run.
 */
package com.fennoria.config_impl.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.R
import com.fennoria.config_impl.util.PreviewResourceLoader
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.EditionType
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeName
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_core.theme.ThemePreference
import com.fennoria.shared_core.theme.ThemeUrlParamName
import com.fennoria.shared_core.theme.copyTo
import com.fennoria.shared_core.theme.loadDefault
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch

class ThemeConfigViewModel: ViewModel(), KoinComponent {

    private val editionDetector by inject<EditionDetector>()
    /**
     * Resolved from the injected detector on first access, then reused for the lifetime of the
     * view model.
     */
    val edition: EditionType by lazy { editionDetector.editionType }

    /**
     * One-shot UI commands sent through a shared flow with no replay. A collector that is not
     * subscribed when an effect is emitted never receives it.
     */
    sealed class Effect {
        data object Reload: Effect()
        data object ShareButtonSelected: Effect()
        data object ShowSimpleToolbar: Effect()
        data object RestoreToolbar: Effect()
    }

    /**
     * Both theme objects and the list are mutable and are changed in place, so these changes never
     * make uiState emit a new value. The UI learns about them only through the Reload effect.
     * defaultTheme starts as a Theme built from the edited theme's id.
     */
    data class UiState(
        val theme: Theme = Theme(),
        val mStatusList: LinkedList<ListData> = LinkedList(),
        val defaultTheme:Theme = Theme(theme.id),
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    private val logger by lazy { MyLogger("[ThemeConfigViewModel]: ") }

    /**
     * Clears the list and fills it again, so a second call does not duplicate the rows.
     * Twitter-capable editions get 4 sample statuses and others get 6 Mastodon samples, in the
     * order listed.
     */
    fun createPreviewData(resources: Resources) {
        val loader = PreviewResourceLoader(resources, logger)
        val mStatusList = _uiState.value.mStatusList
        mStatusList.clear()
        if (edition.hasTwitterSupport) {
            mStatusList.add(loader.createStatusDataFromResource(R.raw.sample_status1_mention))
            mStatusList.add(loader.createStatusDataFromResource(R.raw.sample_status2_fennoria_with_rt))
            mStatusList.add(loader.createStatusDataFromResource(R.raw.sample_status4_image))
            mStatusList.add(loader.createStatusDataFromResource(R.raw.sample_status5_retweet))
        } else {
            mStatusList.add(loader.createMstStatusDataFromResource(R.raw.mastodon_sample_status1_mention_on_mstdnjp))
            mStatusList.add(loader.createMstStatusDataFromResource(R.raw.mastodon_sample_status2_zonepane))
            mStatusList.add(loader.createMstStatusDataFromResource(R.raw.mastodon_sample_status3_image))
            mStatusList.add(loader.createMstStatusDataFromResource(R.raw.mastodon_sample_status4_boost))
            mStatusList.add(loader.createMstStatusDataFromResource(R.raw.mastodon_sample_status5_cw))
            mStatusList.add(loader.createMstStatusDataFromResource(R.raw.mastodon_sample_status6_long_text))
        }
    }

    /**
     * Returns the same Theme object every time, so assigning to its fields edits the state's theme
     * directly.
     */
    val theTheme: com.fennoria.domain.Theme
        get() = uiState.value.theme

    /**
     * Writes only the stored theme name; apply() commits asynchronously, and no Reload is
     * dispatched.
     */
    fun changeMainTheme(themeName: ThemeName) {
        val editor = PrefUtil.getSharedPreferences().edit()
        editor.putString("Theme", themeName.rawValue)
        editor.apply()
    }

    /**
     * Same as changeMainTheme but stores the name under the separate dark-theme key.
     */
    fun changeDarkTheme(themeName: ThemeName) {
        val editor = PrefUtil.getSharedPreferences().edit()
        editor.putString("DarkTheme", themeName.rawValue)
        editor.apply()
    }

    private fun reload() {
        dispatch(Effect.Reload)
    }

    fun selectShareButton() {
        dispatch(Effect.ShareButtonSelected)
    }

    /**
     * Copies every default value over the edited theme, then saves it and reloads the preview.
     */
    fun restoreDefaultAll() {
        uiState.value.defaultTheme.copyTo(theTheme)
        ThemePreference(logger).save(theTheme)
        reload()
    }

    /**
     * Sets the id before calling loadDefault, so the defaults are loaded into an object whose id
     * matches the edited theme's name.
     */
    fun loadDefaultTheme() {
        uiState.value.defaultTheme.setIdByThemeName(theTheme.id.themeName)
        uiState.value.defaultTheme.loadDefault()
    }

    fun updateCustomBg(checked: Boolean) {
        theTheme.customBg = checked
        ThemePreference(logger).save(theTheme)
        reload()
    }

    /**
     * The level is stored as given, with no range check.
     */
    fun updateDiffLevel(verticalGradDiff: Int) {
        theTheme.bgGradDiffLevel = verticalGradDiff
        ThemePreference(logger).save(theTheme)
        reload()
    }

    /**
     * Picks the theme field for the button's slot. For example, BG with a chosen color sets
     * bgColor, saves, and emits Reload. GRAD ignores the color but still saves and reloads.
     */
    fun updateColor(buttonInfo: ThemeConfigFragment.DesignButtonInfo, selectedColor: TPColor) {
        when (buttonInfo.urlParamName) {
            ThemeUrlParamName.BG -> theTheme.bgColor = selectedColor
            ThemeUrlParamName.MENTION_BG -> theTheme.bgMentionColor = selectedColor
            ThemeUrlParamName.RT_BG -> theTheme.bgRtColor = selectedColor
            ThemeUrlParamName.TITLE -> theTheme.titleTextColor = selectedColor
            ThemeUrlParamName.DATE -> theTheme.dateTextColor = selectedColor
            ThemeUrlParamName.BODY -> theTheme.bodyTextColor = selectedColor
            ThemeUrlParamName.MENTION -> theTheme.mentionTextColor = selectedColor
            ThemeUrlParamName.MY_TWEET -> theTheme.mytweetTextColor = selectedColor
            ThemeUrlParamName.READ -> theTheme.readTextColor = selectedColor
            ThemeUrlParamName.URL -> theTheme.urlColor = selectedColor
            ThemeUrlParamName.CW -> theTheme.cwButtonBgColor = selectedColor
            ThemeUrlParamName.MORE -> theTheme.moreButtonBgColor = selectedColor
            ThemeUrlParamName.STATUS_BAR -> theTheme.statusBarColor = selectedColor
            ThemeUrlParamName.ACTION_BAR -> theTheme.actionBarColor = selectedColor
            ThemeUrlParamName.TAB -> theTheme.tabColor = selectedColor
            ThemeUrlParamName.GRAD -> { /* nop */
            }
            ThemeUrlParamName.MY_MSG_BG -> theTheme.bgMyMessageColor = selectedColor
            ThemeUrlParamName.OTHER_MSG_BG -> theTheme.bgOtherMessageColor = selectedColor
        }
        ThemePreference(logger).save(theTheme)
        reload()
    }

    // デフォルトボタン選択
    fun restoreDefault(buttonInfo: ThemeConfigFragment.DesignButtonInfo) {
        when (buttonInfo.urlParamName) {
            ThemeUrlParamName.BG -> theTheme.bgColor = uiState.value.defaultTheme.bgColor
            ThemeUrlParamName.MENTION_BG -> theTheme.bgMentionColor = uiState.value.defaultTheme.bgMentionColor
            ThemeUrlParamName.RT_BG -> theTheme.bgRtColor = uiState.value.defaultTheme.bgRtColor
            ThemeUrlParamName.TITLE -> theTheme.titleTextColor = uiState.value.defaultTheme.titleTextColor
            ThemeUrlParamName.DATE -> theTheme.dateTextColor = uiState.value.defaultTheme.dateTextColor
            ThemeUrlParamName.BODY -> theTheme.bodyTextColor = uiState.value.defaultTheme.bodyTextColor
            ThemeUrlParamName.MENTION -> theTheme.mentionTextColor = uiState.value.defaultTheme.mentionTextColor
            ThemeUrlParamName.MY_TWEET -> theTheme.mytweetTextColor = uiState.value.defaultTheme.mytweetTextColor
            ThemeUrlParamName.READ -> theTheme.readTextColor = uiState.value.defaultTheme.readTextColor
            ThemeUrlParamName.URL -> theTheme.urlColor = uiState.value.defaultTheme.urlColor
            ThemeUrlParamName.CW -> theTheme.cwButtonBgColor = uiState.value.defaultTheme.cwButtonBgColor
            ThemeUrlParamName.MORE -> theTheme.moreButtonBgColor = uiState.value.defaultTheme.moreButtonBgColor
            ThemeUrlParamName.STATUS_BAR -> theTheme.statusBarColor = uiState.value.defaultTheme.statusBarColor
            ThemeUrlParamName.ACTION_BAR -> theTheme.actionBarColor = uiState.value.defaultTheme.actionBarColor
            ThemeUrlParamName.TAB -> theTheme.tabColor = uiState.value.defaultTheme.tabColor
            ThemeUrlParamName.GRAD -> theTheme.bgGradDiffLevel = uiState.value.defaultTheme.bgGradDiffLevel
            ThemeUrlParamName.MY_MSG_BG -> theTheme.bgMyMessageColor = uiState.value.defaultTheme.bgMyMessageColor
            ThemeUrlParamName.OTHER_MSG_BG -> theTheme.bgOtherMessageColor =
                uiState.value.defaultTheme.bgOtherMessageColor
        }
        ThemePreference(logger).save(theTheme)
        reload()
    }

    // デフォルトボタン選択状態取得
    fun isDefaultColor(buttonInfo: ThemeConfigFragment.DesignButtonInfo): Boolean {
        // Compares the slot's current value with the default using ==. For GRAD it compares the
        // integer gradient levels instead of colors.
        return when (buttonInfo.urlParamName) {
            ThemeUrlParamName.BG -> theTheme.bgColor == uiState.value.defaultTheme.bgColor
            ThemeUrlParamName.MENTION_BG -> theTheme.bgMentionColor == uiState.value.defaultTheme.bgMentionColor
            ThemeUrlParamName.RT_BG -> theTheme.bgRtColor == uiState.value.defaultTheme.bgRtColor
            ThemeUrlParamName.TITLE -> theTheme.titleTextColor == uiState.value.defaultTheme.titleTextColor
            ThemeUrlParamName.DATE -> theTheme.dateTextColor == uiState.value.defaultTheme.dateTextColor
            ThemeUrlParamName.BODY -> theTheme.bodyTextColor == uiState.value.defaultTheme.bodyTextColor
            ThemeUrlParamName.MENTION -> theTheme.mentionTextColor == uiState.value.defaultTheme.mentionTextColor
            ThemeUrlParamName.MY_TWEET -> theTheme.mytweetTextColor == uiState.value.defaultTheme.mytweetTextColor
            ThemeUrlParamName.READ -> theTheme.readTextColor == uiState.value.defaultTheme.readTextColor
            ThemeUrlParamName.URL -> theTheme.urlColor == uiState.value.defaultTheme.urlColor
            ThemeUrlParamName.CW -> theTheme.cwButtonBgColor == uiState.value.defaultTheme.cwButtonBgColor
            ThemeUrlParamName.MORE -> theTheme.moreButtonBgColor ==
                    uiState.value.defaultTheme.moreButtonBgColor
            ThemeUrlParamName.STATUS_BAR -> theTheme.statusBarColor == uiState.value.defaultTheme.statusBarColor
            ThemeUrlParamName.ACTION_BAR -> theTheme.actionBarColor == uiState.value.defaultTheme.actionBarColor
            ThemeUrlParamName.TAB -> theTheme.tabColor == uiState.value.defaultTheme.tabColor
            ThemeUrlParamName.GRAD -> {
                theTheme.bgGradDiffLevel == uiState.value.defaultTheme.bgGradDiffLevel
            }
            ThemeUrlParamName.MY_MSG_BG -> theTheme.bgMyMessageColor ==
                    uiState.value.defaultTheme.bgMyMessageColor
            ThemeUrlParamName.OTHER_MSG_BG -> theTheme.bgOtherMessageColor ==
                    uiState.value.defaultTheme.bgOtherMessageColor
        }
    }

    fun restoreToolbar() {
        dispatch(Effect.RestoreToolbar)
    }

    fun showSimpleToolbar() {
        dispatch(Effect.ShowSimpleToolbar)
    }

    /**
     * Has no replay or buffer, so an effect emitted while nothing is collecting is dropped.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()
    /**
     * Emits from a coroutine in viewModelScope, so callers do not have to suspend, and emits still
     * waiting are cancelled when the view model is cleared.
     */
    private fun dispatch(effect: Effect) {
        viewModelScope.launch {
            logger.dd { "dispatch: $effect" }
            _effect.emit(effect)
        }
    }
}
