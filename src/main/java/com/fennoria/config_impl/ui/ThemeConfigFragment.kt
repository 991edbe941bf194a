/*
 * Runs a theme-editing screen with a color button for each themable element, gradient and theme
 * pickers, and a live timeline preview that draws sample rows in the theme being edited. All
 * editing state lives in the activity-scoped ThemeConfigViewModel. This fragment reads the current
 * Theme from it on every access and sends user changes back through its update and restore
 * methods. The view model replies with effects, which are collected only while the view is
 * resumed; Reload reloads the theme, rebuilds the buttons and swaps in a new preview adapter while
 * keeping the scroll position. Sharing hides the editing views, captures the root view to a PNG
 * and opens a compose screen chosen by edition and account service type.
 */
package com.fennoria.config_impl.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.common.Pref
import com.fennoria.common.R as CommonResourceR
import com.fennoria.config_impl.R as ConfigImplResourceR
import com.fennoria.config_impl.databinding.FragmentThemeConfigBinding
import com.fennoria.core.presenter.ServiceAccountSelector
import com.fennoria.core.ui.ColorSelector
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EditionType
import com.fennoria.domain.FontSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeColor
import com.fennoria.domain.ThemeId
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemePreference
import com.fennoria.shared_core.theme.ThemeUrlParamName
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.theme.toThemeUrl
import com.fennoria.shared_core.util.QuickActionUtil
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.SharedButtonUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.addItem
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import com.fennoria.pf_timeline_fragment_api.ContentWarningSupportFragmentInterface
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.toDrawableWithBounds
import java.io.File
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Implements ContentWarningSupportFragmentInterface, which holds the ids of expanded
 * content-warning rows in mSpoilerTextOpenedStatusIds; the preview adapter is created with this
 * fragment as an argument.
 */
class ThemeConfigFragment
    : Fragment(), ContentWarningSupportFragmentInterface {
    private val activityProvider: ActivityProvider by inject()
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    // Scoped to the activity, so the host activity and this fragment share one instance and see
    // the same theme edits.
    internal val viewModel: ThemeConfigViewModel by activityViewModels()
    // Receives ids through flipSpoilerStatus when a preview row's CW button is tapped; nothing in
    // this class clears it.
    override val mSpoilerTextOpenedStatusIds: HashSet<String> = HashSet()
    private var _binding: FragmentThemeConfigBinding? = null
    // Non-null only between onCreateView and onDestroyView; any read outside that window throws,
    // and that includes the designButtonInfoArray getter and every setup method.
    private val binding get() = _binding!!
    private var mAdapter: TimelineAdapter? = null
    // Read from the view model on first use and then cached for the life of the fragment.
    private val edition by lazy { viewModel.edition }
    // Casts the host to ThemeConfigActivity, so this fragment must only be hosted by that
    // activity; the first access happens at the start of onCreateView.
    private val logger by lazy { (activity as ThemeConfigActivity).logger }
    private val config by lazy { TPConfig(logger) }
    // Not cached: every read goes back to the view model, so after an update or reload the next
    // read sees the new colors.
    private val theTheme: Theme
        get() = viewModel.theTheme

////////////////////////////////////////////////////////////////////
    // 初期化
    ////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd { "start" }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        _binding = FragmentThemeConfigBinding.inflate(inflater, container, false)
        val view = binding.root

        setupToolbar()
        setupSpinners()
        setupButtons()
        setupPreviewList()

        // Collection is tied to the view lifecycle and restarts on each resume, so it is cancelled
        // on pause and before onDestroyView clears the binding; handleEffect therefore runs only
        // while the binding exists.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    viewModel.effect.collect {
                        handleEffect(it)
                    }
                }
            }
        }
        return view
    }

    override fun onDestroyView() {
        // Cleared before calling super so the binding's views are not held after the view is
        // destroyed.
        _binding = null
        super.onDestroyView()
    }

    ////////////////////////////////////////////////////////////////////
    // レンダリング
    ////////////////////////////////////////////////////////////////////

    internal fun handleEffect(effect: ThemeConfigViewModel.Effect) {
        // Only share and reload cause work here; the two toolbar effects need no action from this
        // fragment.
        when(effect) {
            is ThemeConfigViewModel.Effect.ShareButtonSelected -> {
                logger.dd { "share button selected" }
                // Follows the same path as the overflow menu's share item, which calls
                // shareDesignByTweet directly.
                shareDesignByTweet()
            }
            is ThemeConfigViewModel.Effect.ShowSimpleToolbar -> {
                // 何もしない
            }
            is ThemeConfigViewModel.Effect.RestoreToolbar -> {
                // 何もしない
            }
            is ThemeConfigViewModel.Effect.Reload -> {
                reloadAndRender()
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // アクション
    ////////////////////////////////////////////////////////////////////

    private fun doSaveAndFinish() {
        // Leaves through the host activity's back handling; this method writes nothing itself.
        activity?.onBackPressed()
    }

    ////////////////////////////////////////////////////////////////////
    // ビュー更新
    ////////////////////////////////////////////////////////////////////

    private fun executeCapture(view: View): Uri? {
        // 確実に新規Bitmapにするために2回実行
        view.isDrawingCacheEnabled = false
        view.isDrawingCacheEnabled = true

        // キャッシュからBitmapを取得
        val drawingCache = view.drawingCache
        val bitmap = Bitmap.createBitmap(drawingCache)

        // 画像を内部ストレージに保存しファイルパスを取得
        val fileName = "capture.png"
        // Always saves under the same file name. If the helper returns null, the capture returns
        // null and the caller reports it with a toast.
        val resultFilePath = TPImageUtil.dumpImageToInternalStorageImageCache(fileName, bitmap, activity) ?: return null
        // The file URI of the saved PNG is what the share flow puts in the URI extra.
        return Uri.fromFile(File(resultFilePath))
    }

    ////////////////////////////////////////////////////////////////////
    // ユーティリティ
    ////////////////////////////////////////////////////////////////////

    private fun isEnableButton(info: DesignButtonInfo): Boolean {
        // For the たいぺん edition, the mention background, read text, CW button and more button
        // colors are switched off, and setupColorButton hides those rows completely. Every other
        // edition enables all buttons.
        if (edition.isたいぺん() &&
                (info.button == binding.bgMentionButton || info.button == binding.readButton || info.button == binding.cwButton || info.button == binding.moreButton)
        ) {
            // たいぺんでは例外的に操作不可にする色も存在
            return false
        }
        return true
    }

    // Only the sentinel name "None" from Pref.SELECTABLE_GRAD_COLOR_NAMES is replaced, with the
    // localized none label; any other name is returned unchanged.
    private fun gradColorNameToText(colorName: String): String {
        var text = colorName
        if (text == "None") {
            text = getString(PublicResourceR.string.config_auto_save_count_none)
        }
        return text
    }

    // Rebuilt on every read from the current binding and theme, so each entry's color is the
    // theme's color at that moment, and reading it after onDestroyView throws through binding.
    // Click handling finds an entry by button id, so each button here must have a distinct id.
    private val designButtonInfoArray: List<DesignButtonInfo>
        get() {
            val baseInfo = listOf(
                // 背景
                DesignButtonInfo(
                    binding.customBgCheck,
                    binding.bgButton,
                    PublicResourceR.string.theme_change_bg,
                    theTheme.bgColor,
                    ThemeUrlParamName.BG,
                ),
                DesignButtonInfo(
                    binding.bgMentionLabel,
                    binding.bgMentionButton,
                    PublicResourceR.string.theme_bg_reply_for_me,
                    theTheme.bgMentionColor,
                    ThemeUrlParamName.MENTION_BG,
                ),
                DesignButtonInfo(
                    binding.bgRtLabel,
                    binding.bgRtButton,
                    PublicResourceR.string.theme_bg_rt,
                    theTheme.bgRtColor,
                    ThemeUrlParamName.RT_BG,
                ),

                // 名前
                DesignButtonInfo(
                    binding.nameLabel,
                    binding.nameButton,
                    PublicResourceR.string.theme_name,
                    theTheme.titleTextColor,
                    ThemeUrlParamName.TITLE,
                ),
                // "@ユーザID・日時"
                DesignButtonInfo(
                    binding.dateLabel,
                    binding.dateButton,
                    PublicResourceR.string.theme_date_rt,
                    theTheme.dateTextColor,
                    ThemeUrlParamName.DATE,
                ),

                // 本文
                DesignButtonInfo(
                    binding.bodyLabel,
                    binding.bodyButton,
                    PublicResourceR.string.theme_body,
                    theTheme.bodyTextColor,
                    ThemeUrlParamName.BODY,
                ),
                DesignButtonInfo(
                    binding.mentionLabel,
                    binding.mentionButton,
                    PublicResourceR.string.theme_body_reply_for_me,
                    theTheme.mentionTextColor,
                    ThemeUrlParamName.MENTION,
                ),
                DesignButtonInfo(
                    binding.mytweetLabel,
                    binding.mytweetButton,
                    PublicResourceR.string.theme_body_my_tweet,
                    theTheme.mytweetTextColor,
                    ThemeUrlParamName.MY_TWEET,
                ),
                // 既読
                DesignButtonInfo(
                    binding.readLabel,
                    binding.readButton,
                    PublicResourceR.string.theme_body_read,
                    theTheme.readTextColor,
                    ThemeUrlParamName.READ,
                ),
                // URL・ハッシュタグ
                DesignButtonInfo(
                    binding.urlLabel,
                    binding.urlButton,
                    PublicResourceR.string.theme_name_url_hashtag,
                    theTheme.urlColor,
                    ThemeUrlParamName.URL,
                ),
                // CWボタン
                DesignButtonInfo(
                    binding.cwButtonLabel,
                    binding.cwButton,
                    PublicResourceR.string.theme_name_cw_button,
                    theTheme.cwButtonBgColor,
                    ThemeUrlParamName.CW,
                ),
                // もっとみるボタン
                DesignButtonInfo(
                    binding.moreButtonLabel,
                    binding.moreButton,
                    PublicResourceR.string.theme_name_more_button,
                    theTheme.moreButtonBgColor,
                    ThemeUrlParamName.MORE,
                ),

                // ステータスバー・アクションバー
                DesignButtonInfo(
                    binding.statusbarLabel,
                    binding.statusbarButton,
                    PublicResourceR.string.theme_statusbar,
                    theTheme.statusBarColor,
                    ThemeUrlParamName.STATUS_BAR,
                ),
                DesignButtonInfo(
                    binding.actionbarLabel,
                    binding.actionbarButton,
                    PublicResourceR.string.theme_actionbar,
                    theTheme.actionBarColor,
                    ThemeUrlParamName.ACTION_BAR,
                ),
                DesignButtonInfo(
                    binding.tabLabel,
                    binding.tabButton,
                    PublicResourceR.string.theme_tab,
                    theTheme.tabColor,
                    ThemeUrlParamName.TAB,
                ),
            )
            return baseInfo
        }

    // Describes one editable color. The caption and button are hidden together when the edition
    // disables the color, titleId gives the picker title, color is a snapshot taken when the list
    // was built, and urlParamName is the key for this color in the theme URL parameter names.
    data class DesignButtonInfo(
        val captionView: View,
        val button: Button,
        @StringRes val titleId: Int,
        val color: TPColor,
        val urlParamName: ThemeUrlParamName,
    )

    // Applies the current theme to the tab preview, the action bar, the status bar and every color
    // button, and installs their listeners; reloadAndRender calls it again after each change so
    // labels and enabled states follow the theme.
    @SuppressLint("SetTextI18n")
    private fun setupButtons() {
        // プレビュー
        binding.tabPreview.let {
            val textSize = FontSize.getListTitleSize()
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2)
            it.setBackgroundColor(theTheme.tabColor.value)

            val buffer = SpannableStringBuilder()
            // The leading space carries the list icon tinted with the tab icon color, followed by
            // the title in white and two trailing spaces.
            buffer.appendWith(" ").drawable(IconWithColor(EntypoIcon.LIST, TPColor.COLOR_TAB_ICON).toDrawableWithBounds(requireActivity()))
            buffer.appendWith(getString(PublicResourceR.string.theme_timeline)).foregroundColor(TPColor(Color.WHITE))
            buffer.append("  ")

            it.text = buffer
        }

        /**
         * Without an attached activity, the bars and all the buttons below are left as they are.
         */
        val activity = this.activity ?: return
        with(activity) {
            // The host is cast to AppCompatActivity to reach its support action bar; the status
            // bar color is set on the window through SharedUtil.
            val appCompatActivity = this@with as AppCompatActivity
            appCompatActivity.supportActionBar?.setBackgroundDrawable(ColorDrawable(theTheme.actionBarColor.value))
            val window = appCompatActivity.window
            SharedUtil.setStatusBarColor(window, theTheme.statusBarColor)
        }

        // 背景関連
        binding.customBgCheck.let { checkBox ->
            checkBox.isChecked = theTheme.customBg
            // isChecked is read inside the click listener, so the value sent is the state after
            // the toggle. The enabled states below are refreshed only when setupButtons runs
            // again, as it does on reload.
            checkBox.setOnClickListener {
                viewModel.updateCustomBg(checkBox.isChecked)
            }
        }
        /**
         * Every background-related control follows customBg, so with custom background off none of
         * the background colors or the gradient can be changed.
         */
        binding.bgButton.isEnabled = theTheme.customBg
        binding.bgMentionLabel.isEnabled = theTheme.customBg
        binding.bgMentionButton.isEnabled = theTheme.customBg
        binding.bgRtLabel.isEnabled = theTheme.customBg
        binding.bgRtButton.isEnabled = theTheme.customBg
        binding.bgGradLabel.isEnabled = theTheme.customBg
        binding.bgGradButton.isEnabled = theTheme.customBg

        // 背景グラデーション設定ボタン
        binding.bgGradButton.let {
            it.setOnClickListener {
                showGradColorSelectMenu()
            }
            it.isAllCaps = false // 英字小文字をそのまま表示
            // Tracks whether the current level matched a preset. SELECTABLE_GRAD_DIFF_LEVELS and
            // SELECTABLE_GRAD_COLOR_NAMES must be index-aligned, because the name is taken at the
            // index of the matching level. The loop does not stop at a match, so if levels repeat,
            // the name of the last match is used.
            var showed = false
            for (i in Pref.SELECTABLE_GRAD_DIFF_LEVELS.indices) {
                val diffLevel = Pref.SELECTABLE_GRAD_DIFF_LEVELS[i]
                if (theTheme.bgGradDiffLevel == diffLevel) {
                    it.text = gradColorNameToText(Pref.SELECTABLE_GRAD_COLOR_NAMES[i])
                    showed = true
                }
            }
            if (!showed) {
                // A level outside the presets shows the none label when it equals 256. Otherwise
                // it shows a signed hex magnitude padded to two digits: -16 gives "-10", 5 gives
                // "05", and 300 gives "12c", because %02x only pads and never truncates.
                if (theTheme.bgGradDiffLevel == 256) {
                    it.text = getString(PublicResourceR.string.config_auto_save_count_none)
                } else {
                    val prefix = if (theTheme.bgGradDiffLevel < 0) "-" else "" // マイナスをつける
                    val absDiffLevel = abs(theTheme.bgGradDiffLevel)
                    it.text = prefix + String.format("%02x", absDiffLevel)
                }
            }
            // Styled as a legacy button in the light or dark variant, matching the color buttons.
            SharedButtonUtil.setButtonColorAsLegacyColor(activity, it, theTheme.isLightTheme)
        }

        // ボタン類のセットアップ
        designButtonInfoArray.forEach {
            setupColorButton(it)
        }

        // ダークテーマの説明
        binding.darkThemeInfoImage.setOnClickListener {
            showDarkThemeInfo()
        }
    }

    // Sets up one color row. The row is hidden when the edition disables it; otherwise it is
    // labeled with the color text, marked when the color is the default, given an icon tinted in
    // that color, and wired to the color picker on tap and to a restore-default dialog on long
    // press.
    private fun setupColorButton(info: DesignButtonInfo) {
        val activity = this.activity ?: return

        val captionView = info.captionView
        val button = info.button

        // 無効なボタンは非表示にし他の処理を行わない
        if (!isEnableButton(info)) {
            captionView.visibility = View.GONE
            button.visibility = View.GONE
            return
        }

        // テキストは色の値にする
        // 既定色使用中なら[既定]付き
        val key = ThemeColor.INSTANCE.color2text(info.color)
        // For example, if color2text gives K and the color is still the default, the label reads K
        // followed by the localized default word in parentheses; a changed color shows K alone.
        val isCurrentColorDefault = viewModel.isDefaultColor(info)
        button.text = if (isCurrentColorDefault) {
            key + " (" + getString(PublicResourceR.string.theme_default) + ")"
        } else {
            key
        }

        // 色付きアイコンを生成して表示
        button.setCompoundDrawablesWithIntrinsicBounds(
            TPIcons.cancel.withColor(info.color).toDrawable(activity),
            null,
            null,
            null
        )

        // クリックリスナー登録
        button.setOnClickListener { v ->
            // タップされたボタンを特定
            val buttonInfo = designButtonInfoArray.firstOrNull {
                // The entry is looked up again by view id instead of reusing info, because info
                // holds the color from when this row was set up while the newly built list holds
                // the theme's current color. An id that is not in the list is logged and the tap
                // is ignored.
                v.id == it.button.id
            } ?: run {
                logger.e("id不明 : " + v.id)
                return@setOnClickListener
            }

            // 色の変更
            showColorSelectMenu(buttonInfo)
        }
        // 長押しで既定値に戻す
        button.setOnLongClickListener {
            // Uses the info captured at setup; the confirmation dialog decides whether
            // restoreDefault runs. Returning true consumes the long press so no click follows.
            showRestoreDefaultConfirmDialog(info)
            true
        }

        // ボタンの色を設定
        SharedButtonUtil.setButtonColorAsLegacyColor(activity, button, theTheme.isLightTheme)
    }

    // The adapter is created first over the view model's status list; the preview rows are then
    // generated into that state, and the adapter is told the whole data set changed.
    @SuppressLint("NotifyDataSetChanged")
    private fun setupPreviewList() {
        // 色を反映
        reflectSettingsToPreviewArea()

        // プルダウンして更新を無効化
        binding.refresh.isEnabled = false

        // プレビュー用データの生成
        try {
            // An exception while building the preview data is only logged, and the preview keeps
            // whatever rows it already has.
            viewModel.createPreviewData(resources)
            // 表示を更新
            mAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            logger.e(e)
        }
    }

    // Fills the main and dark theme spinners from the ThemePreference name lists, selects the
    // configured entries, and then sets which spinners are enabled. A user selection stores the
    // theme through the view model and restarts the activity to apply it.
    private fun setupSpinners() {
        val activity = this.activity ?: return

        // テーマ選択
        run {
            val spinner = binding.themeSpinner
            val spinnerAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // テーマ種類を追加
            ThemePreference.PREF_MAIN_THEME_NAMES.forEach {
                // Each stored theme name is shown by its ThemeId title, so spinner positions equal
                // indices into PREF_MAIN_THEME_NAMES, which the listener relies on.
                val themeId = ThemeId.fromThemeName(it)
                spinnerAdapter.add(themeId.title)
            }
            spinner.adapter = spinnerAdapter

            // リスナ設定
            // セットアップ中ではなく操作した場合は画面の再始動で変更を適用
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // The first callback comes from the spinner's initial selection during setup, not
                // from the user, so it is skipped once; every later callback is treated as a user
                // change.
                private var mInitializingSpinners = true
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (mInitializingSpinners) {
                        logger.dd { "skip by initializing" }
                        mInitializingSpinners = false
                        return
                    }
                    // Saves the choice through the view model and restarts the activity, so this
                    // fragment and its spinners are rebuilt under the new theme.
                    viewModel.changeMainTheme(ThemePreference.PREF_MAIN_THEME_NAMES[position])
                    (activity as ThemeConfigActivity).restartThemeConfigActivity()
                }

                override fun onNothingSelected(parent: AdapterView<*>) = Unit
            }

            // テーマを反映
            val themeNamePos = ThemePreference.PREF_MAIN_THEME_NAMES.indexOfFirst {
                // If the configured name is not in the list, no selection is made and the spinner
                // stays at its first entry.
                it == config.mainThemeName
            }
            if (themeNamePos >= 0) {
                spinner.setSelection(themeNamePos)
            }
        }

        // ダークテーマ選択
        run {
            val spinner = binding.darkThemeSpinner
            val spinnerAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            ThemePreference.PREF_DARK_THEME_NAMES.forEach {
                // The same-as-main sentinel gets its own localized label instead of a ThemeId
                // title; positions still match PREF_DARK_THEME_NAMES one to one.
                if (it == ThemePreference.DARK_THEME_NAME_SAME_AS_MAIN_THEME) {
                    spinnerAdapter.add(getString(PublicResourceR.string.dark_theme_same_as_light_theme))
                } else {
                    val themeId = ThemeId.fromThemeName(it)
                    spinnerAdapter.add(themeId.title)
                }
            }
            spinner.adapter = spinnerAdapter

            // リスナ設定
            // セットアップ中ではなく操作した場合は画面の再始動で変更を適用
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Uses the same one-time skip as the main spinner, with a separate flag held by
                // this listener.
                private var mInitializingSpinners = true
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (mInitializingSpinners) {
                        logger.dd { "skip by initializing" }
                        mInitializingSpinners = false
                        return
                    }
                    // The stored name may be the same-as-main sentinel; the restart applies it
                    // either way.
                    viewModel.changeDarkTheme(ThemePreference.PREF_DARK_THEME_NAMES[position])
                    (activity as ThemeConfigActivity).restartThemeConfigActivity()
                }

                override fun onNothingSelected(parent: AdapterView<*>) = Unit
            }

            // テーマを反映
            val themeNamePos = ThemePreference.PREF_DARK_THEME_NAMES.indexOfFirst {
                it == config.darkThemeName
            }
            if (themeNamePos >= 0) {
                spinner.setSelection(themeNamePos)
            }
        }

        // Runs after both spinners are filled because it only toggles their enabled state.
        updateSpinnerVisibility()
    }

    // Wires the overflow menu icon and the OK button; the button text takes the theme's system
    // text color.
    private fun setupToolbar() {
        // メニューボタン
        binding.menuButton.let {
            it.setImageResource(TPIcons.mainToolbarDotsIconResId)
            it.setOnClickListener { v: View ->
                showMyOptionsMenu(v)
            }
        }

        // 保存&終了
        binding.okButton.let {
            it.setOnClickListener {
                doSaveAndFinish()
            }
            it.setTextColor(theTheme.systemTextColor.value)
        }
    }

    // Shares the design as a screenshot plus a theme URL. The editing views are hidden, the root
    // view is captured after a short delay, a compose screen is chosen by edition, and after one
    // more second the hidden views and the toolbar are restored.
    private fun shareDesignByTweet() {
        val themeActivity = activity as ThemeConfigActivity
        // The body is a single space followed by the theme URL built from the current colors.
        val body = " " + theTheme.toThemeUrl(logger)

        val root = themeActivity.findViewById<View>(ConfigImplResourceR.id.root)!!
        val allView = arrayOf(
            binding.fragmentThemeConfigScrollView, binding.textPreview, binding.myListDivider, binding.toolbar
        )
        // These views are left out of the capture, and the same array is used later to show them
        // again.
        allView.forEach {
            it.visibility = View.GONE
        }
        viewModel.showSimpleToolbar()

        // Launched in the fragment's lifecycleScope rather than the view's. The 100 ms delay lets
        // the hidden views and the simpler toolbar be laid out and drawn before the root view is
        // captured.
        lifecycleScope.launch {
            delay(100)

            // ヘッダとフッタを非表示にしてキャプチャ
            val uri = executeCapture(root) ?: run {
                // A null URI ends the share with this toast and nothing is opened.
                Toast.makeText(themeActivity, "cannot make path of image", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // たいぺん only shows a toast. ついぺんリサーチ and Light pass the body alone, without the image,
            // to the official Twitter app's compose screen. The remaining editions pick an account
            // first.
            when (edition) {
                EditionType.たいぺん -> {
                    Toast.makeText(themeActivity, "たいぺんはまだ未対応です", Toast.LENGTH_SHORT).show()
                }
                EditionType.ついぺんリサーチ -> {
                    OfficialAppUtil.openTwitterAppComposeActivity(themeActivity, body)
                }
                EditionType.Light -> {
                    OfficialAppUtil.openTwitterAppComposeActivity(themeActivity, body)
                }
                EditionType.FullFree,
                EditionType.FullPremium,
                EditionType.FullKindle,
                EditionType.ぞーぺん -> {
                    // アカウント選択
                    val selector = ServiceAccountSelector(themeActivity)
                    // A null result means no account was chosen, and nothing is started. Otherwise
                    // the publish intent is chosen by service type; Taittsuu throws through
                    // error() instead of building an intent.
                    selector.selectAccountServiceTypeOrShowSelectDialog {
                        if (it != null) {
                            val intent = when (it.serviceType) {
                                ServiceType.Twitter -> {
                                    activityProvider.createTwitterPublishActivityIntent(themeActivity, it.accountId)
                                }
                                ServiceType.Mastodon -> {
                                    activityProvider.createMastodonPublishActivityIntent(themeActivity, it.accountIdWIN)
                                }
                                ServiceType.Misskey -> {
                                    activityProvider.createMisskeyPublishActivityIntent(themeActivity, it.accountIdWIN)
                                }
                                ServiceType.Taittsuu -> {
                                    error("Taittsuu is not supported")
                                }
                                ServiceType.Bluesky -> {
                                    activityProvider.createBlueskyPublishActivityIntent(themeActivity, it.accountIdWIN)
                                }
                            }
                            // The body and the capture URI travel as extras, and the cursor start
                            // and end extras are both 0.
                            intent.putExtra("BODY", body)
                            intent.putExtra("URI", uri)
                            intent.putExtra("INIT_CURSOR_START", 0)
                            intent.putExtra("INIT_CURSOR_END", 0)
                            startActivity(intent)
                        }
                    }
                }
            }

            // ボタン類を戻す
            delay(1000)
            allView.forEach {
                it.visibility = View.VISIBLE
            }
            viewModel.restoreToolbar()
        }
    }

    // Opens the shared color picker with info's color as the starting value; a titleId of 0 or
    // less gives no title. The chosen color goes to the view model along with info so it knows
    // which element changed.
    private fun showColorSelectMenu(info: DesignButtonInfo) {
        val activity = this.activity ?: return

        val title = if (info.titleId > 0) {
            getString(info.titleId)
        } else {
            null
        }

        val colorSelector = ColorSelector(activity, info.color, title)
        colorSelector.showColorSelectMenu { newColor ->
            viewModel.updateColor(info, newColor)
        }
    }

    private fun showDarkThemeInfo() {
        val builder = requireContext().createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(PublicResourceR.string.dark_theme_info)
        builder.setPositiveButton(CommonResourceR.string.common_ok)
        builder.show()
    }

    // Lists every preset gradient level with a swatch. The swatch is the bottom gradient color
    // computed from the current background and that level, and the current level gets the checked
    // icon. Choosing an entry sends its level to the view model.
    private fun showGradColorSelectMenu() {
        val activity = this.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(PublicResourceR.string.theme_gradation)
        Pref.SELECTABLE_GRAD_DIFF_LEVELS.forEachIndexed { i, diffLevel ->
            val color = BackgroundDrawableHelper.makeBottomGradColor(theTheme.bgColor, diffLevel)
            val locImageDrawable = if (theTheme.bgGradDiffLevel == diffLevel) {
                TPIcons.colorSampleIconChecked
            } else {
                TPIcons.colorSampleIcon
            }
            val menuIcon = MenuIcon(locImageDrawable, TPColor(color))
            builder.addMenu(menuIcon, gradColorNameToText(Pref.SELECTABLE_GRAD_COLOR_NAMES[i])) {
                viewModel.updateDiffLevel(diffLevel)
            }
        }
        builder.create().show()
    }

    // 「・・・」メニュー表示
    private fun showMyOptionsMenu(v: View) {
        // Builds a popup anchored on the tapped view with a share item and a restore-all item.
        val customMenu = QuickActionUtil.create(v)

        // デザインをシェア（つぶやく）
        run {
            // The share label is chosen by edition from three strings.
            val resId = SSUtil.chooseStringResForEdition(
                PublicResourceR.string.menu_share_design_ついぺん,
                PublicResourceR.string.menu_share_design_ぞーぺん,
                PublicResourceR.string.menu_share_design_たいぺん,
                edition
            )
            val title = requireContext().getString(resId)
            customMenu.addItem(requireContext(), title, TPIcons.shareWithOtherApps){
                shareDesignByTweet()
            }
        }

        // デザインを既定値に戻す（全項目）
        run {
            val title = getString(PublicResourceR.string.menu_restore_default)
            customMenu.addItem(requireContext(), title, TPIcons.reset) {
                showRestoreDefaultAllConfirmDialog()
            }
        }

        customMenu.columnCount = 5
        customMenu.show()
    }

    private fun showRestoreDefaultAllConfirmDialog() {
        // Confirms before restoring every color; the No button only closes the dialog.
        val builder = MyAlertDialog.Builder(activity)
        builder.setAppIcon()
        builder.setTitle(PublicResourceR.string.menu_restore_default)
        builder.setMessage(PublicResourceR.string.restore_default_confirm)
        builder.setPositiveButton(CommonResourceR.string.common_yes) { _: DialogInterface, _: Int ->
            viewModel.restoreDefaultAll()
        }
        builder.setNegativeButton(CommonResourceR.string.common_no, null)
        builder.create().show()
    }

    private fun showRestoreDefaultConfirmDialog(info: DesignButtonInfo) {
        // Same confirmation for a single color; info tells restoreDefault which element to reset.
        val builder = MyAlertDialog.Builder(activity)
        builder.setAppIcon()
        builder.setTitle(PublicResourceR.string.menu_restore_default)
        builder.setMessage(PublicResourceR.string.restore_default_confirm)
        builder.setPositiveButton(CommonResourceR.string.common_yes) { _: DialogInterface, _: Int ->
            viewModel.restoreDefault(info)
        }
        builder.setNegativeButton(CommonResourceR.string.common_no, null)
        builder.create().show()
    }

    // プレビュー表示の設定を反映
    private fun reflectSettingsToPreviewArea() {
        // リストに適用
        val recyclerView = binding.previewList
        // 表示設定を生成
        val adapterConfig = TimelineAdapterConfig()
        // A fixed account id serves as the preview's own user id, one for editions with Twitter
        // support and another for the rest.
        adapterConfig.myUserId = if (edition.hasTwitterSupport) {
            AccountId("1565770557")
        } else {
            AccountId("109963443434037779")
        }
        adapterConfig.enableMute = true // ミュートを有効にする
        // The CW button flips the row's expanded state through flipSpoilerStatus and redraws only
        // that row.
        adapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
            onCwButtonClick = { data, position ->
                logger.ii("▼CWボタンクリック[" + data.type + "], [" + position + "]")
                flipSpoilerStatus(data.id)
                mAdapter?.notifyItemChanged(position)
            }
        )
        adapterConfig.initialMaxLinesOfBodyText = 5 // 本文の初期最大行数

        // Without an activity, no adapter is created and the list keeps its previous adapter.
        val activity = this.activity ?: return

        // 背景テーマを適用
        mAdapter = timelineAdapterProvider.createTimelineAdapter(
            activity,
            this,
            AccountIdWIN.DEFAULT,
            viewModel.uiState.value.mStatusList,
            adapterConfig,
            MyLogger(""),
            theTheme
        )

        // 絵文字を描画可能にする
        adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, mAdapter!!)
        // The emoji image getter needs the created adapter, so it is set on the config only after
        // createTimelineAdapter returns; the new adapter then replaces any previous one on the
        // list.
        RecyclerViewUtil.setupRecyclerView(recyclerView, activity)
        recyclerView.adapter = mAdapter
    }

    private fun reloadAndRender() {
        // The theme is reloaded in place first, so the buttons, bars and preview below all use the
        // reloaded colors.
        theTheme.load()
        setupButtons()

        // スクロール位置を維持しつつテーマ変更を適用
        val recyclerView = binding.previewList
        val recyclerViewScrollInfoHelper = RecyclerViewScrollInfoHelper(logger)
        // Scroll info is read before the adapter swap, because setting a new adapter resets the
        // list position, and it is reapplied right after.
        val scrollInfo = recyclerViewScrollInfoHelper.getScrollInfo(recyclerView)
        reflectSettingsToPreviewArea()
        recyclerViewScrollInfoHelper.scrollToPositionWithOffset(recyclerView, scrollInfo)
    }

    private fun updateSpinnerVisibility() {
        // Android 9以下ではダークテーマのspinnerは無効にする
        if (Build.VERSION.SDK_INT <= 28) {
            binding.themeSpinner.isEnabled = true
            binding.darkThemeSpinner.isEnabled = false
            return
        }

        // デバイスのライト/ダークの状態、アプリのダークテーマ指定の有無によりspinnerの活性状態を決める

        // デバイス状態
        val nightMode = TkUtil.isDarkModeConfiguration(requireContext())
        logger.ii("device: darkMode[$nightMode]")

        // 必要なspinnerだけ有効化
        val darkThemeName = config.darkThemeName
        // For example, with the device in dark mode and a dark theme other than the same-as-main
        // sentinel, the main spinner is disabled and only the dark spinner stays usable.
        if (!nightMode) {
            // デバイスモードがライトの場合、両方のspinnerを有効化
            binding.themeSpinner.isEnabled = true
            binding.darkThemeSpinner.isEnabled = true
        } else {
            // デバイスモードがダークの場合、ダークテーマでの上書き状態に応じてメインテーマの活性を切り替える
            if (darkThemeName == ThemePreference.DARK_THEME_NAME_SAME_AS_MAIN_THEME) {
                // メインテーマと同じ
                binding.themeSpinner.isEnabled = true
                binding.darkThemeSpinner.isEnabled = true
            } else {
                // 上書きあり
                binding.themeSpinner.isEnabled = false
                binding.darkThemeSpinner.isEnabled = true
            }
        }
    }

    // Calls the interface's default implementation explicitly; the preview's CW handler calls this
    // before refreshing the tapped row.
    override fun flipSpoilerStatus(statusId: String) {
        super<ContentWarningSupportFragmentInterface>.flipSpoilerStatus(statusId)
    }
}
