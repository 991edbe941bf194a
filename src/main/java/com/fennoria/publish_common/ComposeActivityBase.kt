/*
 * Base class for compose screens. It wires injected services into an AppCompatActivity, builds and
 * refreshes an options menu, and gives the subclass's publishDelegate first claim on key events.
 * It also launches the config screen and a second sub-activity for results, and keeps the body
 * EditText's text and cursor across activity recreation. Subclasses supply publishDelegate,
 * draftPresenter and the input-state hooks. Most menu actions append text to the body field. Any
 * menu item not handled here is passed to the delegate's ad handler before the platform default.
 */
package com.fennoria.publish_common

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.publish_common.draft.DraftPresenter
import com.fennoria.publish_common.presenter.PublishDelegate
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider

import jp.quasatro.util.MyLogger

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

@Suppress("LeakingThis")
abstract class ComposeActivityBase : AppCompatActivity() {

    /**
     * The logger is read from the view model, so the first logging call also creates
     * composeViewModel; resolving mediaUrlPresenter reads logger for its parameter and does the
     * same.
     */
    val logger: MyLogger by lazy { composeViewModel.logger }
    val sharedUtilProvider: SharedUtilProvider by inject()
    val activityProvider: ActivityProvider by inject()
    val accountProvider: AccountProvider by inject()
    val accountRepository: AccountRepository by inject()
    val mediaUrlPresenter: MediaUrlPresenter by inject { parametersOf(logger) }
    val timelineAdapterProvider: TimelineAdapterProvider by inject()
    val mainUseCaseProvider: MainUseCaseProvider by inject()
    val editionDetector: EditionDetector by inject()
    /**
     * Because this activity is passed as the owner, the view model can keep values in a
     * SavedStateHandle backed by this activity's saved state.
     */
    val composeViewModel: ComposeActivityViewModel by viewModels { SavedStateViewModelFactory(application, this) }

    abstract fun isInitialInputState(): Boolean
    abstract fun onChangedSelectedPicture()
    /**
     * Stays null until onCreateOptionsMenu has run.
     */
    var mMainMenu: Menu? = null

    abstract val publishDelegate: PublishDelegate
    abstract val draftPresenter: DraftPresenter
    var mCurrentAccountIconDrawable: Drawable? = null

    /**
     * Keeps the inflated menu in mMainMenu so code outside the menu callbacks can reach it later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        logger.ii("start")
        menuInflater.inflate(R.menu.create_activity_menu, menu)
        mMainMenu = menu

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Configuration is loaded first, so the visibility, font size and title steps that follow read
     * the values just changed in the config screen.
     */
    private fun onConfigActivityResult() {
        TPConfig(logger).load()
        publishDelegate.setMushroomButtonVisibility()
        publishDelegate.setSubmitButtonVisibility()
        publishDelegate.setBodyEditFontSize()
        composeViewModel.updateTitle()
    }

    private fun showConfigActivityWithPublishMode() {
        val intent = activityProvider.createConfigActivityIntent(this, ConfigMode.PUBLISH)
        configLauncher.launch(intent)
    }

    /**
     * Result launchers must be registered while the activity is being set up, which is why they
     * are field initializers. The callback ignores the result code, so the config is reloaded even
     * when the config screen is cancelled.
     */
    private val configLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onConfigActivityResult()
    }

    /**
     * Public so the delegate can start the activity itself; the result goes back to the delegate
     * unchanged.
     */
    val mushLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        publishDelegate.onMushLauncherResult(it)
    }

    /**
     * Short-circuit `||`: when the delegate returns true the event is consumed and the default
     * handling is skipped. onKeyDown and onKeyUp follow the same rule.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return publishDelegate.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return publishDelegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return publishDelegate.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd { "" }
        if (item.itemId == R.id.menu_config) {
            showConfigActivityWithPublishMode()
            return true
        } else if (item.itemId == R.id.menu_add_link) {
            val editText = findViewById<EditText>(R.id.body_edit)
            // For example, when isたいぺん() is true the field gets " #たいぺん " followed by the store
            // URL from the flavor constants.
            val tag = when {
                editionDetector.editionType.isぞーぺん()  -> "#ZonePane"
                editionDetector.editionType.isたいぺん() -> "#たいぺん"
                else                                    -> "FennoRia"
            }
            // If the layout has no body_edit view, nothing is appended, but the item still counts
            // as handled.
            editText?.let {
                val playStoreUrl = asAuthInstanceProvider().flavorConstants.appPlayStoreUrl
                // The text always goes at the end of the body, wherever the cursor is.
                it.append(" $tag $playStoreUrl")
            }
            return true
        } else if (item.itemId == R.id.menu_version) {
            val editText = findViewById<EditText>(R.id.body_edit)
            val replacedVersionWithModelText = publishDelegate.getReplacedVersionWithModelText()
            editText?.let {
                it.append(" $replacedVersionWithModelText")
            }
            return true
        }

        // 広告処理
        if (publishDelegate.afterComposeBannerAdDelegate.onMenuItemSelected(item)) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Icons are set again on every menu preparation, so a theme change shows up the next time the
     * menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        logger.d { "onPrepareOptionsMenu" }
        menu.findItem(R.id.overflow_options)
                .setIcon(if (Theme.currentTheme.isLightTheme) com.fennoria.shared_core.R.drawable.ic_action_overflow_light else com.fennoria.shared_core.R.drawable.ic_action_overflow_dark)

        menu.findItem(R.id.menu_config)
                .setIcon(TPIcons.config.toDrawable(context = this))

        menu.findItem(R.id.menu_add_link)
                .setIcon(TPIcons.viewUrl.withColor(FuncColor.config).toDrawable(context = this))

        // The same text the menu_version action appends becomes this item's title, so the menu
        // shows exactly what will be inserted.
        val replacedVersionWithModelText = publishDelegate.getReplacedVersionWithModelText()
        menu.findItem(R.id.menu_version)
                .setIcon(TPIcons.property.toDrawable(this))
                .title = replacedVersionWithModelText

        // 広告処理
        publishDelegate.afterComposeBannerAdDelegate.onPrepareOptionsMenu(menu)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("onRestoreInstanceState")
        val article = findViewById<EditText>(R.id.body_edit) // 下書き
        if (article != null) {
            // getString returns null when the key was never saved, and in that case the field's
            // current text is left alone.
            val text = savedInstanceState.getString(SAVEKEY_BODY_EDIT_TEXT)
            if (text != null) {
                article.setText(text)
            }
        }
        if (article != null) {
            // The default of -1 means a missing key skips the selection step; both ends must be
            // present.
            val start = savedInstanceState.getInt(SAVEKEY_BODY_EDIT_SELECTION_START, -1)
            val end = savedInstanceState.getInt(SAVEKEY_BODY_EDIT_SELECTION_END, -1)
            if (start >= 0 && end >= 0) {
                article.setSelection(start, end)
            }
        }

        // タイトル更新
        composeViewModel.updateTitle()
    }


    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        logger.ii("onSaveInstanceState")
        // 配信内容保存

        val article = findViewById<EditText>(R.id.body_edit) // 下書き
        if (article != null) {
            outState.putString(SAVEKEY_BODY_EDIT_TEXT, article.text.toString())
        }
        if (article != null) {
            // Values are saved as they are, -1 included; the restore step skips any pair
            // containing a negative value.
            val start = article.selectionStart
            val end = article.selectionEnd
            outState.putInt(SAVEKEY_BODY_EDIT_SELECTION_START, start) // カーソル位置
            outState.putInt(SAVEKEY_BODY_EDIT_SELECTION_END, end) // カーソル位置
        }
    }


    @Suppress("JoinDeclarationAndAssignment")
    companion object {
        /**
         * Save and restore share these keys, so renaming one stops state saved under the old name
         * from being restored.
         */
        private const val SAVEKEY_BODY_EDIT_TEXT = "BODY_EDIT_TEXT"
        private const val SAVEKEY_BODY_EDIT_SELECTION_START = "BODY_EDIT_SELECTION_START"
        private const val SAVEKEY_BODY_EDIT_SELECTION_END = "BODY_EDIT_SELECTION_END"
    }
}
