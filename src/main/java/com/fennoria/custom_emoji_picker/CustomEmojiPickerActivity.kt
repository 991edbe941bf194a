/*
 * Lets the user pick up to eight custom emojis from a tabbed pager and returns them to the calling
 * activity as shortcode text in a result Intent. onCreate loads the Intent into the ViewModel and
 * finishes at once if that fails; otherwise it sets up observers and views and then asks the
 * ViewModel to load the emojis. Each load event rebuilds the main, history and new tabs. Taps
 * arrive through onEmojiSelected, which stores items in viewModel.mSelectedItems and mirrors them
 * in a row of eight preview images. Menu toggles flip TPConfig flags and save them at once, and
 * the last tab index is kept in shared preferences across launches.
 */
package com.fennoria.custom_emoji_picker

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import coil.imageLoader
import coil.request.ImageRequest
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ui.CommonUpDownDialog
import com.fennoria.custom_emoji_picker.databinding.ActivityCustomEmojiPickerBinding
import com.fennoria.custom_emoji_picker.model.SelectedItem
import com.fennoria.custom_emoji_picker.presenter.CustomEmojiPickerPagerAdapter
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class CustomEmojiPickerActivity : AppCompatActivity() {

    /**
     * Only the release of the hardware Menu key is handled: it opens the overflow item and
     * consumes the event, even when mMainMenu is still null because the menu has not been created
     * yet. The press (ACTION_DOWN) and all other keys go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        logger.dd { "" }

        val action = event.action
        val keyCode = event.keyCode
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> {
                if (action == KeyEvent.ACTION_UP) {
                    mMainMenu?.performIdentifierAction(R.id.overflow_options, 0)
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * The factory gets the application and this activity as the saved-state owner, so the
     * ViewModel is scoped to this activity and kept across configuration changes.
     */
    val viewModel: CustomEmojiPickerActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }

    /**
     * Application config, theme, status bar colour and orientation are set up before the layout is
     * inflated and attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // テーマの設定
        sharedUtilProvider.setupApplicationConfig(this, logger)
        Theme.currentTheme.load()
        SharedUtil.setStatusBarColorAsCurrentThemeColor(window)
        SharedUtil.setRequestedOrientation(this)

        binding = ActivityCustomEmojiPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logger.dd { "start" }

        val intent = intent
        val action = intent.action
        logger.ii("[$action]")

        // Returning here skips setupViews, so mViewPager stays uninitialized; onDestroy checks for
        // this before it saves the tab.
        if (!viewModel.loadFromIntent(intent)) {
            finish()
            return
        }
        logger.dd { "instanceName[${viewModel.mInstanceName}], serviceType[${viewModel.mServiceType}]" }

        // The title is "<instance name> - <localized picker title>", and the whole string is drawn
        // at 0.8 of the normal text size.
        val ssb =
            SpannableStringBuilder().appendWith(viewModel.mInstanceName.rawValue + " - " + getString(com.fennoria.public_resource.R.string.custom_emoji_picker_activity_title)).relativeSize(
                0.8f
            )
        title = ssb.spannable

        // Observers are registered before loadCustomEmojis runs, so the load event that
        // loadCustomEmojis triggers reaches the tab-building observer.
        setupLiveData()
        setupViews()

        // Shows any items already held in mSelectedItems and hides the unused preview slots.
        updateSelectedEmojiImages()

        viewModel.loadCustomEmojis(this, forceReload = false)
    }

    private fun setupLiveData() {
        // Runs on every load event, including the re-fires from search and column-count changes.
        // It logs the emoji count per category, then builds the main, history and new tabs in that
        // order in a coroutine tied to this activity's lifecycle.
        viewModel.customEmojisLoaded.observe(this, Observer {
            logger.dd { "カテゴリ分類結果: " }
            for ((category, emojis) in viewModel.allCategoryToEmojis) {
                logger.dd { " ${category.rawValue} : ${emojis.size}" }
            }

            lifecycleScope.launch {
                // メインタブの初期化
                viewModel.initMainTabContent()

                // 履歴タブの初期化
                viewModel.initHistoryEmojiTabContent()

                // 新着タブの初期化
                viewModel.initNewEmojiTabContent(this@CustomEmojiPickerActivity)
            }
        })
        // A new search string re-fires customEmojisLoaded, so the same tab-rebuild path runs again
        // with the new filter.
        viewModel.searchTextLiveData.observe(this, "Activity", { newText ->
            logger.dd { "検索文字列の変更: [$newText]" }
            viewModel.customEmojisLoaded.call()
        })
        // Keeps the menu checkbox in step and hides the unicode emoji button while editing.
        // Leaving edit mode restores the check icon and lets updateOneTapModeRelatedViews decide
        // whether the check button stays visible.
        viewModel.isDeckEditMode.observe(this, "Activity", { isDeckEditMode ->
            logger.dd { "isDeckEditMode: $isDeckEditMode" }

            mMainMenu?.findItem(R.id.deck_edit_mode)?.let { item ->
                item.isChecked = isDeckEditMode
            }

            if (isDeckEditMode) {
                binding.unicodeEmojiFab.hide()
            } else {
                binding.unicodeEmojiFab.show()
            }

            if (isDeckEditMode) {
                // チェックボタンを表示する
                binding.checkFab.show()

                // アイコンを入れ替える
                binding.checkFab.setImageDrawable(TPIcons.reorderButton.toDrawable(this, IconSize(32)))
            } else {
                // アイコンを戻す
                binding.checkFab.setImageResource(R.drawable.baseline_check_24)

                // ViewModes で決められた状態に戻す
                updateOneTapModeRelatedViews()
            }
        })
        // Paging is turned off while a deck item is being dragged, so the horizontal part of the
        // drag does not also swipe to another tab.
        viewModel.isDeckEditModeAndDragging.observe(this, "Activity", { isDragging ->
            logger.dd { "isDeckEditModeAndDragging: $isDragging" }

            if (isDragging) {
                mViewPager.setPagingEnabled(false)
            } else {
                mViewPager.setPagingEnabled(true)
            }
        })
    }

    private fun setupViews() {
        // ViewPagerのセットアップ
        mPagerAdapter = CustomEmojiPickerPagerAdapter(
            supportFragmentManager,
            viewModel,
            this
        )

        mViewPager = binding.pager
        // The adapter has to be attached before restoreInitialTab runs, because that method checks
        // the stored index against mPagerAdapter.count.
        mViewPager.adapter = mPagerAdapter

        // ViewPagerとTabPageIndicatorのセットアップ
        binding.indicator.setViewPager(mViewPager)

        // タブ変更の監視
        mViewPager.clearOnPageChangeListeners()
        // The only listener left after the clear; it only logs the selected page.
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                logger.dd { "onPageSelected: $position" }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // タブの復元
        restoreInitialTab()

        // OKボタンの処理
        binding.checkFab.setOnClickListener {
            // In deck edit mode the check button just ends reordering; otherwise it returns the
            // current selection without asking for the emoji picker.
            if (viewModel.isDeckEditMode.value == true) {
                // デッキの並び替えを終了する
                viewModel.isDeckEditMode.call(false)
            } else {
                returnToCaller(false)
            }
        }

        // 絵文字ピッカーボタンの処理
        binding.unicodeEmojiFab.setOnClickListener {
            // 絵文字ピッカー呼び出しを有効にして返す
            returnToCaller(true)
        }

        // Works like backspace: it removes the most recently added emoji, and does nothing when
        // nothing is selected.
        binding.deleteImageButton.setOnClickListener {
            if (viewModel.mSelectedItems.size > 0) {
                viewModel.mSelectedItems.removeAt(viewModel.mSelectedItems.size - 1)
                updateSelectedEmojiImages()
            }
        }

        binding.searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // If the text equals the current LiveData value it returns early, so no redundant tab
            // rebuild is triggered.
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()

                logger.dd { "TextWatcher: afterTextChanged[$text]" }

                // 変更がない場合は何もしない
                if (text == viewModel.searchTextLiveData.value) return

                // 今回の値を記録 → ViewModel へ伝える
                viewModel.searchTextLiveData.call(text)
            }
        })
        // When the startup-IME setting is on, the search field takes focus as soon as the views
        // are set up.
        if (TPConfig.isCustomEmojiPickerEnableImeOnStartup.value) {
            binding.searchEdit.requestFocus()
        }

        // Sets the first visibility of the preview row and check button from the reaction mode and
        // the one-tap setting.
        updateOneTapModeRelatedViews()
    }

    /**
     * Assigned in setupViews; stays unassigned when onCreate finishes early.
     */
    lateinit var mViewPager: CustomEmojiPickerViewPager

    /**
     * Falls back to index 1 both when no index is stored and when the stored one is out of range.
     * For example, a stored 4 with 3 pages fails 4 in 0 until 3, so tab 1 is opened.
     */
    private fun restoreInitialTab() {
        val preferences = PrefUtil.sharedPreferences
        val lastTab = preferences.getInt(
            "LastCustomEmojiPickerTabIndex",
            1
        )
        if (lastTab in 0 until mPagerAdapter.count) {
            logger.dd { "last tab[$lastTab]" }
            mViewPager.currentItem = lastTab
        } else {
            logger.dd { "last tab[$lastTab] out of index" }
            mViewPager.currentItem = 1
        }
    }

    private fun returnToCaller(callEmojiPicker: Boolean) {
        // 編集中の内容を連結して文字列を作成
        val buf = StringBuilder()
        if (viewModel.mServiceType.isMastodon) {
            // ワークアラウンド: 先頭と絵文字の後にゼロ幅スペースを挟み込む
            buf.append("\u200b")

            for (t in viewModel.mSelectedItems) {
                buf.append(":${t.emoji.shortcode}:")
                buf.append("\u200b")
            }
        } else {
            for (t in viewModel.mSelectedItems) {
                buf.append(":${t.emoji.shortcode}:")
            }
        }

        val intent = Intent()

        // カスタム絵文字ピッカー → つぶやきに戻るケース
        intent.putExtra(
            "replace_key",
            buf.toString()
        ) // "replace key", replace Text into editor

        // 単一選択かつ最後に選択された絵文字が必要な場合に使う
        val selectedEmoji = viewModel.mSelectedItems.firstOrNull()?.emoji?.shortcode
        // This holds the shortcode of the first selected item, or null when the list is empty.
        intent.putExtra("selected_emoji", selectedEmoji)

        // カスタム絵文字ピッカー → 絵文字ピッカーへ飛ぶケース···→ つぶやきに戻るケース
        intent.putExtra(
            "call_emoji_picker",
            callEmojiPicker
        )

        // The result is always RESULT_OK, including an empty selection; the caller tells the two
        // return paths apart by call_emoji_picker.
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Created in setupViews from the support FragmentManager and the shared ViewModel.
     */
    private lateinit var mPagerAdapter: CustomEmojiPickerPagerAdapter

    /**
     * The menu reference is kept for the Menu-key handler and the deck-edit observer. The
     * checkboxes are set from TPConfig, and in reaction select mode the one-tap item is hidden
     * instead of being checked.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        logger.dd { "" }

        menuInflater.inflate(R.menu.menu_custom_emoji_picker, menu)
        mMainMenu = menu

        menu.findItem(R.id.enable_ime_on_startup).isChecked =
            TPConfig.isCustomEmojiPickerEnableImeOnStartup.value

        menu.findItem(R.id.animation_enabled).isChecked =
            TPConfig.isCustomEmojiPickerAnimationEnabled.value

        if (viewModel.mEmojiReactionSelectMode) {
            // 絵文字リアクション選択の場合はワンタップモードは無効
            menu.findItem(R.id.one_tap_mode).isVisible = false
        } else {
            // 絵文字ピッカーの場合はワンタップモードは有効
            menu.findItem(R.id.one_tap_mode).isChecked =
                TPConfig.isCustomEmojiPickerOneTapMode.value
        }
        return true
    }

    /**
     * Stays null until onCreateOptionsMenu runs, so every use goes through a null-safe call.
     */
    private var mMainMenu: Menu? = null

    /**
     * Saves the current tab under the same key that restoreInitialTab reads; apply() writes it
     * without blocking.
     */
    override fun onDestroy() {
        // タブの記録保存 (onCreate で途中終了した場合は ViewPager が未初期化)
        if (::mViewPager.isInitialized) {
            val editor = PrefUtil.sharedPreferences.edit()

            val lastTab = mViewPager.currentItem
            logger.dd { "last tab[$lastTab]" }

            editor.putInt("LastCustomEmojiPickerTabIndex", lastTab)
            editor.apply()
        }

        super.onDestroy()
    }

    /**
     * The limit of eight matches the eight preview slots. A ninth tap is not stored, but
     * viewModel.onEmojiSelected still runs and one-tap or reaction mode still returns at once with
     * the first eight items.
     */
    fun onEmojiSelected(emoji: TPEmoji) {
        logger.ii("▼selected: [$emoji]")

        // 選択サイズが8つまでの間、選択された絵文字を追加
        if (viewModel.mSelectedItems.size < 8) {
            val selectedItem = SelectedItem(emoji)
            viewModel.mSelectedItems.add(selectedItem)

            updateSelectedEmojiImages()
        }
        viewModel.onEmojiSelected(emoji)

        if (TPConfig.isCustomEmojiPickerOneTapMode.value || viewModel.mEmojiReactionSelectMode) {
            returnToCaller(false)
        }
    }

    /**
     * Injected lazily by Koin and first used in onCreate to set up the application config.
     */
    private val sharedUtilProvider: SharedUtilProvider by inject()

    /**
     * Shared tag for all debug and info logs in this activity.
     */
    private val logger = MyLogger("CustomEmojiPicker")

    /**
     * Each toggle flips the TPConfig value, saves it at once and copies the new value into the
     * item's checkbox.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd { "" }

        var result = true
        when (item.itemId) {
            R.id.action_reload_custom_emoji_list -> {
                // The refresh indicator is turned on before a forced reload bypasses any cached
                // emoji list.
                viewModel.pullToRefreshing.call(true)
                viewModel.loadCustomEmojis(this@CustomEmojiPickerActivity, forceReload = true)
            }
            R.id.emoji_size -> {
                showEmojiSizeSettingDialog()
            }
            R.id.emoji_count_per_line -> {
                showEmojiCountPerLineSettingDialog()
            }
            R.id.enable_ime_on_startup -> {
                TPConfig.isCustomEmojiPickerEnableImeOnStartup.value =
                    !TPConfig.isCustomEmojiPickerEnableImeOnStartup.value
                TPConfig(logger).save()
                item.isChecked = TPConfig.isCustomEmojiPickerEnableImeOnStartup.value
            }
            // After the animation toggle, the non-forced reload rebinds the tabs and the preview
            // images are requested again, so both follow the new setting.
            R.id.animation_enabled -> {
                TPConfig.isCustomEmojiPickerAnimationEnabled.value =
                    !TPConfig.isCustomEmojiPickerAnimationEnabled.value
                TPConfig(logger).save()
                item.isChecked = TPConfig.isCustomEmojiPickerAnimationEnabled.value

                viewModel.loadCustomEmojis(this@CustomEmojiPickerActivity, forceReload = false)
                updateSelectedEmojiImages() // 選択絵文字個所のアニメーションも更新
            }
            // Turning one-tap mode on or off clears all current selections before the preview row
            // and check button are shown or hidden again.
            R.id.one_tap_mode -> {
                TPConfig.isCustomEmojiPickerOneTapMode.value =
                    !TPConfig.isCustomEmojiPickerOneTapMode.value
                TPConfig(logger).save()
                item.isChecked = TPConfig.isCustomEmojiPickerOneTapMode.value

                // 選択済み絵文字リストをリセットする
                viewModel.mSelectedItems.clear()

                // 各Viewの表示をViewModelsに合わせて更新
                updateOneTapModeRelatedViews()
                updateSelectedEmojiImages()
            }
            R.id.deck_edit_mode -> {
                viewModel.toggleDeckEditMode()
            }
            else -> {
                result = super.onOptionsItemSelected(item)
            }
        }
        return result
    }

    /**
     * The column-count dialog offers 5 to 10 emojis per line; the zoom callbacks return the index
     * after the change so the dialog can move its control to it.
     */
    private fun showEmojiCountPerLineSettingDialog() {
        val countList = listOf(5, 6, 7, 8, 9, 10)
        val defaultIndex = emojiCountPerLineIndex(countList)

        CommonUpDownDialog(this).show(
            com.fennoria.public_resource.R.string.config_custom_emoji_column_count,
            countList,
            defaultIndex,
            object : CommonUpDownDialog.Callback {
                override fun onSeekBarChanged(index: Int) {
                    // Seek positions outside the list are ignored, so countList[index] cannot
                    // throw.
                    if (index !in countList.indices) return

                    updateTo(countList[index])
                }

                override fun onZoomIn(): Int {
                    update(true)
                    return emojiCountPerLineIndex(countList)
                }

                override fun onZoomOut(): Int {
                    update(false)
                    return emojiCountPerLineIndex(countList)
                }

                override fun updateLegend(): String {
                    return TPConfig.emojiCountPerLineOnCustomEmojiPicker.value.toString()
                }

                // Moves one step and clamps to the list bounds. With 10 (index 5), zooming in
                // gives 6, which is clamped back to 5. With an unlisted value, the step starts
                // from the fallback index 2.
                private fun update(zoomIn: Boolean) {
                    var index = emojiCountPerLineIndex(countList)
                    if (zoomIn) {
                        index++
                    } else {
                        index--
                    }
                    val newIndex = index.coerceIn(countList.indices)
                    updateTo(countList[newIndex])
                }

                // Saves the new count and re-fires customEmojisLoaded, so the tabs are rebuilt
                // with the new column count.
                private fun updateTo(count: Int) {
                    TPConfig.emojiCountPerLineOnCustomEmojiPicker.value = count
                    TPConfig(logger).save()

                    logger.dd { "再描画" }
                    viewModel.customEmojisLoaded.call()
                }
            })
    }

    /**
     * Returns the position of the configured count in the list. A value that is not listed, such
     * as 4, maps to the position of 7, which is 2.
     */
    private fun emojiCountPerLineIndex(countList: List<Int>): Int {
        return countList.indexOfFirst { it == TPConfig.emojiCountPerLineOnCustomEmojiPicker.value }
            .takeIf { it != -1 }
            ?: countList.indexOf(7) // default
    }

    /**
     * Sizes are percentages from 50 to 200 in steps of 10; the legend shows the current value
     * followed by "%".
     */
    private fun showEmojiSizeSettingDialog() {
        val emojiSizeList =
            listOf(50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200)
        val defaultIndex = emojiSizeIndex(emojiSizeList)

        CommonUpDownDialog(this).show(
            com.fennoria.public_resource.R.string.config_custom_emoji_size,
            emojiSizeList,
            defaultIndex,
            object : CommonUpDownDialog.Callback {

                override fun onSeekBarChanged(index: Int) {
                    if (index !in emojiSizeList.indices) return

                    updateEmojiSizeTo(emojiSizeList[index])
                }

                override fun onZoomIn(): Int {
                    updateEmojiSize(true)
                    return emojiSizeIndex(emojiSizeList)
                }

                override fun onZoomOut(): Int {
                    updateEmojiSize(false)
                    return emojiSizeIndex(emojiSizeList)
                }

                override fun updateLegend(): String {
                    return "${TPConfig.customEmojiSizeOnCustomEmojiPicker.value}%"
                }

                // With 105 configured, which is not listed, the fallback index is 5 (the position
                // of 100). Zooming in then gives index 6, so the size becomes 110.
                private fun updateEmojiSize(zoomIn: Boolean) {
                    var index = emojiSizeIndex(emojiSizeList)
                    if (zoomIn) {
                        index++
                    } else {
                        index--
                    }
                    val newIndex = index.coerceIn(emojiSizeList.indices)
                    updateEmojiSizeTo(emojiSizeList[newIndex])
                }

                // Only the visible tab is refreshed: page 0 gets the history event and any other
                // page gets the custom emoji event.
                private fun updateEmojiSizeTo(newSize: Int) {
                    TPConfig.customEmojiSizeOnCustomEmojiPicker.value = newSize
                    TPConfig(logger).save()

                    logger.dd { "再描画" }
                    // 先頭タブは履歴タブ
                    if (mViewPager.currentItem == 0) {
                        viewModel.historyTabUpdatedEvent.call()
                    } else {
                        viewModel.customEmojiTabUpdatedEvent.call()
                    }
                }
            })
    }

    /**
     * A size that is not listed maps to the position of 100, which is 5.
     */
    private fun emojiSizeIndex(emojiSizeList: List<Int>): Int {
        return emojiSizeList.indexOfFirst { it == TPConfig.customEmojiSizeOnCustomEmojiPicker.value }
            .takeIf { it != -1 }
            ?: emojiSizeList.indexOf(100) // default
    }

    /**
     * Runs each time the menu is prepared. It picks the overflow icon that matches dark or light
     * mode and tints three action icons to fit.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            val darkMode = TkUtil.isDarkModeConfiguration(this)

            // 三点リーダアイコンの更新
            val iconId =
                if (darkMode) com.fennoria.shared_core.R.drawable.ic_action_overflow_dark else com.fennoria.shared_core.R.drawable.ic_action_overflow_light
            menu.findItem(R.id.overflow_options).setIcon(iconId)

            setMenuIconTintColor(menu, darkMode, R.id.action_reload_custom_emoji_list)
            setMenuIconTintColor(menu, darkMode, R.id.emoji_size)
            setMenuIconTintColor(menu, darkMode, R.id.emoji_count_per_line)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Items without an icon are skipped. The icon is wrapped with DrawableCompat so the tint
     * applies, and the wrapped drawable is set back on the item.
     */
    private fun setMenuIconTintColor(menu: Menu, darkMode: Boolean, itemId: Int) {
        val icon = menu.findItem(itemId).icon ?: return

        val wrapped = DrawableCompat.wrap(icon)
        DrawableCompat.setTint(
            wrapped,
            getColor(
                if (darkMode) com.fennoria.shared_core.R.color.md_color_grey_300
                else com.fennoria.shared_core.R.color.md_color_grey_800
            )
        )
        menu.findItem(itemId).icon = wrapped
    }

    /**
     * Reaction select mode takes priority over one-tap mode. The preview row and check button are
     * shown only when neither mode is active, and the deck-edit observer calls this when editing
     * ends.
     */
    private fun updateOneTapModeRelatedViews() {
        // ワンタップモードでは選択された絵文字のプレビューは不要
        // 絵文字リアクション選択の場合はワンタップモードは無効
        if (viewModel.mEmojiReactionSelectMode) {
            binding.LinearLayoutForPreview.visibility = View.GONE
        } else if (TPConfig.isCustomEmojiPickerOneTapMode.value) {
            binding.LinearLayoutForPreview.visibility = View.GONE
        } else {
            binding.LinearLayoutForPreview.visibility = View.VISIBLE
        }

        if (viewModel.mEmojiReactionSelectMode) {
            // 絵文字リアクション選択の場合、OKボタンは不要
            binding.checkFab.hide()
        } else if (TPConfig.isCustomEmojiPickerOneTapMode.value) {
            // ワンタップモードでは、選択済み絵文字の更新を直接反映するのでOKボタンは不要
            binding.checkFab.hide()
        } else {
            // ワンタップモード以外はOKボタンが必要
            binding.checkFab.show()
        }
    }

    /**
     * Assigned in onCreate before any view is accessed.
     */
    private lateinit var binding: ActivityCustomEmojiPickerBinding

    // 選択された絵文字のプレビューを更新するヘルパー
    private fun updateSelectedEmojiImages() {
        // Slot i shows mSelectedItems[i]; the eight ids match the limit of eight in
        // onEmojiSelected.
        val ids = intArrayOf(
            R.id.image1,
            R.id.image2,
            R.id.image3,
            R.id.image4,
            R.id.image5,
            R.id.image6,
            R.id.image7,
            R.id.image8
        )

        // Filled slots load the emoji URL with Coil, using the application's animation-capable
        // loader when animation is on and the context's default loader when it is off. Slots
        // beyond the selection size are hidden. The cast requires the application object to
        // implement AppBaseInterface.
        for (i in 0..7) {
            val imageView = findViewById<View>(ids[i]) as ImageView
            if (viewModel.mSelectedItems.size > i) {
                imageView.visibility = View.VISIBLE

                // 選択された絵文字を取得
                val emoji = viewModel.mSelectedItems[i].emoji

                if (TPConfig.isCustomEmojiPickerAnimationEnabled.value) {
                    val imageLoaderForAnimation =
                        (applicationContext as AppBaseInterface).imageLoaderForAnimation
                    imageLoaderForAnimation.enqueue(
                        ImageRequest.Builder(imageView.context)
                            .data(emoji.url)
                            .target(imageView)
                            .build()
                    )
                } else {
                    imageView.context.imageLoader
                        .enqueue(
                            ImageRequest.Builder(imageView.context)
                                .data(emoji.url)
                                .target(imageView)
                                .build()
                        )
                }
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.GONE
            }
        }
    }
}
