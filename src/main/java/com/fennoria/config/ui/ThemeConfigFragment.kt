/*
 * Lets the user edit the colors stored for the current theme and shows the result at once in a
 * preview timeline, a tab label, the action bar and the status bar. onCreate injects dependencies
 * and loads ThemeColor; onCreateView then wires the toolbar, the theme spinner, the color buttons
 * and the preview list. Each color, gradient or custom-background edit follows one path: write a
 * SharedPreferences key whose name ends with ThemeColor.theme, reload ThemeColor, then rerun
 * setupButtons and reflectSettingsToView so the screen matches the stored state. Changing the
 * theme instead stores "Theme" and asks ConfigActivity to restart the fragment. Sharing builds a
 * query string of every color, captures the activity root as an image and opens the compose screen
 * with both.
 */
package com.fennoria.config.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.common.AppInjector
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.R
import com.fennoria.config.util.ColorSelector
import com.fennoria.core.ui.MyImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThemeColor
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.asIconProvider
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.CS
import com.fennoria.shared_core.util.addItem
import com.fennoria.shared_core.util.QuickActionUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider

import f.c.a.a.c.a

import java.io.File
import java.util.LinkedList

import javax.inject.Inject

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import twitter4j.TwitterObjectFactory

class ThemeConfigFragment : Fragment() {

    /**
     * Replaced by a new adapter on every reflectSettingsToView call, so it stays null until the
     * first call; setupPreviewList calls notifyDataSetChanged on it after filling mStatusList.
     */
    private var mAdapter: TimelineAdapter? = null
    /**
     * Sample rows for the preview; this same list instance is passed to every adapter built in
     * reflectSettingsToView, and setupPreviewList clears and refills it.
     */
    private val mStatusList = LinkedList<ListData>()

    /**
     * This field and the next two are set by AppInjector.inject in onCreate; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var sharedUtilProvider: SharedUtilProvider

    @Inject
    lateinit var activityProvider: ActivityProvider

    @Inject
    lateinit var timelineAdapterProvider: TimelineAdapterProvider

    /**
     * Assigned near the end of onCreateView, after all setup calls; only shareDesignByTweet uses
     * it, and that runs from the menu or the observer, both of which exist only once the view is
     * built.
     */
    private lateinit var activityViewModel: ConfigActivityViewModel

    /**
     * Reads a raw JSON resource as text, parses it into a status and wraps it as a list row; parse
     * or read errors propagate to the catch in setupPreviewList.
     */
    private fun createStatusDataFromResource(id: Int): ListData {
        val stream = resources.openRawResource(id)
        val json = IOUtil.inputStreamToString(stream)
        val status = TwitterObjectFactory.createStatus(json)
        return StatusListData(status)
    }

    /**
     * Removes only the key for this one button under the current theme suffix, so the next
     * ThemeColor.load falls back to that color's default; the gradient level and other colors are
     * left as they are. The preferences must be available, or the !! throws.
     */
    private fun doRestoreDefault(buttonId: Int) {
        val sp = PrefUtil.getSharedPreferences(activity)!!
        val e = sp.edit()
        e.remove(getColorPreferenceKeyFromButtonId(buttonId))
        e.apply()

        // ThemeColor holds the colors in memory, so without this reload the buttons and preview
        // would still show the removed value.
        ThemeColor.load(activity, ThemeColor.theme)

        setupButtons(view)
        reflectSettingsToView(view)
    }

    private fun doRestoreDefaultAll() {
        // Every color button id; each must also appear in getColorPreferenceKeyFromButtonId, or
        // its key would be null and the reset would not reach it.
        val target = intArrayOf(
            R.id.bg_button,
            R.id.bg_mention_button,
            R.id.bg_rt_button,
            R.id.title_button,
            R.id.date_button,
            R.id.read_button,
            R.id.body_button,
            R.id.mention_button,
            R.id.mytweet_button,
            R.id.url_button,
            R.id.tab_button,
            R.id.actionbar_button,
            R.id.statusbar_button
        )

        val sp = PrefUtil.getSharedPreferences(activity)!!
        val e = sp.edit()

        for (key in target) {
            e.remove(getColorPreferenceKeyFromButtonId(key))
        }
        // The gradient level has no button of its own, so its key is removed separately; together
        // with the loop this clears every per-theme key that this screen writes.
        e.remove("bgGradDiffLevel" + ThemeColor.theme)
        e.apply()

        ThemeColor.load(activity, ThemeColor.theme)
        setupButtons(view)
        reflectSettingsToView(view)
    }

    /**
     * Nothing is written here, because every change was already applied to preferences when it was
     * made.
     */
    private fun doSaveAndFinish() {
        activity?.onBackPressed()
    }

    /**
     * Switching the drawing cache off and back on makes it rebuild from the current view state,
     * and createBitmap copies it so the image does not depend on the cache. The copy is written to
     * the internal image cache as capture.png; the result is a file Uri, or null when no path
     * comes back.
     */
    fun executeCapture(view: View): Uri? {
        view.isDrawingCacheEnabled = false  // フラグの消去
        view.isDrawingCacheEnabled = true
        val bmp = Bitmap.createBitmap(view.drawingCache)

        val path = TPImageUtil.dumpImageToInternalStorageImageCache("capture.png", bmp, activity)
        if (path != null) {
            val file = File(path)
            return Uri.fromFile(file)
        }

        return null
    }

    /**
     * Appending ThemeColor.theme gives each theme its own set of keys; with a theme value of
     * Light, bg_button maps to "bgColorLight". Ids not listed here yield null.
     */
    private fun getColorPreferenceKeyFromButtonId(buttonId: Int): String? {
        val suffix = ThemeColor.theme
        return when (buttonId) {
            R.id.bg_button -> "bgColor" + suffix
            R.id.bg_mention_button -> "bgMentionColor" + suffix
            R.id.bg_rt_button -> "bgRtColor" + suffix
            R.id.title_button -> "titleTextColor" + suffix
            R.id.date_button -> "dateTextColor" + suffix
            R.id.read_button -> "readTextColor" + suffix
            R.id.body_button -> "bodyTextColor" + suffix
            R.id.mention_button -> "mentionTextColor" + suffix
            R.id.mytweet_button -> "mytweetTextColor" + suffix
            R.id.url_button -> "urlColor" + suffix
            R.id.tab_button -> "tabColor" + suffix
            R.id.actionbar_button -> "actionBarColor" + suffix
            R.id.statusbar_button -> "statusBarColor" + suffix
            else -> null
        }
    }

    /**
     * Builds a new adapter rather than refreshing the old one, so the rows are drawn again with
     * the colors just loaded into ThemeColor. rootView must be non-null, or the !! throws.
     */
    private fun reflectSettingsToView(rootView: View?) {
        val listView = rootView!!.findViewById<RecyclerView>(R.id.preview_list)
        val adapterConfig = TimelineAdapterConfig()
        adapterConfig.onRowClickListener = null
        adapterConfig.myUserId = AccountId(1565770557L)
        adapterConfig.disableMute = false

        // When the fragment is detached this returns before any adapter is made, and the list
        // keeps its previous adapter.
        val activity = activity ?: return
        mAdapter = timelineAdapterProvider.createTimelineAdapter(activity, null, AccountId.DEFAULT, mStatusList, adapterConfig)
        // The image getter needs the adapter, so it can only be created afterwards; it is set on
        // the config object that the adapter already holds.
        adapterConfig.mImageGetter = MyImageGetterForRowAdapter(activity, mAdapter as TimelineAdapter)

        RecyclerViewUtil.setupRecyclerView(listView, activity)

        listView.adapter = mAdapter
    }

    /**
     * Stores the chosen gradient level as an int under the current theme, then reloads and redraws
     * like the other edits.
     */
    private fun saveDiffLevel(diffLevel: Int) {
        val key = "bgGradDiffLevel" + ThemeColor.theme
        val sp = PrefUtil.getSharedPreferences(activity)!!
        val e = sp.edit()
        e.putInt(key, diffLevel)
        e.apply()
        ThemeColor.load(activity, ThemeColor.theme)
        setupButtons(view)
        reflectSettingsToView(view)
    }

    /**
     * The key comes from the clicked button's id and the color is stored in its text form; if
     * preferences are unavailable the method returns and nothing is saved or redrawn.
     */
    private fun selectColor(v: View, tpColor: TPColor) {
        val key = getColorPreferenceKeyFromButtonId(v.id)
        val sp = PrefUtil.getSharedPreferences(activity) ?: return
        val e = sp.edit()
        e.putString(key, ThemeColor.color2text(tpColor))
        e.apply()

        ThemeColor.load(activity, ThemeColor.theme)
        setupButtons(view)
        reflectSettingsToView(view)
    }

    /**
     * Redraws every part of the screen that depends on ThemeColor; it is called from onCreateView
     * with the new root and again after each edit with the fragment's view.
     */
    @SuppressLint("SetTextI18n")
    private fun setupButtons(rootView: View?) {
        // A null root means there is no view yet or it is gone, so there is nothing to update.
        rootView ?: return

        val tabText = rootView.findViewById<TextView>(R.id.tab_preview)
        // The tab label is drawn 2sp larger than the list title size.
        tabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSize.listTitleSize.toFloat() + 2)
        tabText.setBackgroundColor(ThemeColor.tabColor.value)
        val title = getString(R.string.theme_timeline)
        // The title is padded with one space before it and two after; the span runs from index 1
        // to title.length + 1, which is the title alone. For a two-letter title the text is five
        // characters long and the span covers indices 1 to 3.
        val builder = SpannableStringBuilder(" $title  ")
        builder.setSpan(ForegroundColorSpan(Color.WHITE), 1, title.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        SharedUtil.setViewPagerIcon(requireActivity(), builder, a.LIST)
        tabText.text = builder

        // The steps below change the host window, so they need an attached activity.
        val activity = activity ?: return
        // The host must be an AppCompatActivity with a support action bar; otherwise the cast or
        // the !! throws.
        val ab: ActionBar = (activity as AppCompatActivity).supportActionBar!!
        ab.a(ColorDrawable(ThemeColor.actionBarColor.value))

        SharedUtil.setStatusBarColor(activity.window, ThemeColor.statusBarColor)

        // 背景カラー : カスタム背景を使用するか
        val useCustomBgCheck = rootView.findViewById<CheckBox>(R.id.custom_bg_check)
        // The checkbox shows the stored flag; a click stores the new checked state for the current
        // theme, then reloads and redraws, which also re-enables or disables the background
        // controls below.
        useCustomBgCheck.isChecked = ThemeColor.customBg
        useCustomBgCheck.setOnClickListener {
            val sp = PrefUtil.getSharedPreferences(activity)!!
            val e = sp.edit()
            e.putBoolean("customBg" + ThemeColor.theme, useCustomBgCheck.isChecked)
            e.apply()
            ThemeColor.load(activity, ThemeColor.theme)
            // Uses the fragment's view, which by the time of a click is the same root that was
            // passed in.
            setupButtons(view)
            reflectSettingsToView(view)
        }

        // 背景カラー : 無段階選択用
        setupColorButton(rootView, R.id.bg_button, ThemeColor.bgColor)
        setupColorButton(rootView, R.id.bg_mention_button, ThemeColor.bgMentionColor)
        setupColorButton(rootView, R.id.bg_rt_button, ThemeColor.bgRtColor)
        // The background color buttons, their labels and the gradient controls are enabled only
        // while a custom background is on.
        rootView.findViewById<View>(R.id.bg_button).isEnabled = ThemeColor.customBg
        rootView.findViewById<View>(R.id.bg_mention_text).isEnabled = ThemeColor.customBg
        rootView.findViewById<View>(R.id.bg_mention_button).isEnabled = ThemeColor.customBg
        rootView.findViewById<View>(R.id.bg_rt_text).isEnabled = ThemeColor.customBg
        rootView.findViewById<View>(R.id.bg_rt_button).isEnabled = ThemeColor.customBg

        rootView.findViewById<View>(R.id.bggrad_text).isEnabled = ThemeColor.customBg
        rootView.findViewById<View>(R.id.bggrad_button).isEnabled = ThemeColor.customBg
        val bgGradBtn = rootView.findViewById<Button>(R.id.bggrad_button)
        bgGradBtn.setOnClickListener { showGradColorSelectMenu() }

        // All文字を回避
        try {
            // Calls setAllCaps(false) on the gradient button by reflection so its label keeps its
            // case; any failure is only logged, and the label is still set.
            val setMethod = Button::class.java.getMethod("setAllCaps", *arrayOf<Class<*>>(java.lang.Boolean.TYPE))
            setMethod.invoke(bgGradBtn, false)
        } catch (e: Exception) {
            MyLog.e(e)
        }

        // SELECTABLE_GRAD_DIFF_LEVELS and SELECTABLE_GRAD_COLOR_NAMES are read as parallel arrays,
        // so a matching level shows the name at the same index. Any other level is shown as "None"
        // for GRAD_DIFF_NONE, or as a sign followed by two-digit hex: -16 gives "-10" and 5 gives
        // "05".
        var matchColorName = false
        Pref.SELECTABLE_GRAD_DIFF_LEVELS.forEachIndexed { index, level ->
            if (ThemeColor.bgGradDiffLevel == level) {
                bgGradBtn.text = Pref.SELECTABLE_GRAD_COLOR_NAMES[index]
                matchColorName = true
            }
        }
        if (!matchColorName) {
            bgGradBtn.text = if (ThemeColor.bgGradDiffLevel == TPColor.GRAD_DIFF_NONE)
                "None"
            else
                "${(if (ThemeColor.bgGradDiffLevel < 0) "-" else "")}${"%02x".format(Math.abs(ThemeColor.bgGradDiffLevel))}"
        }

        // テーマカラー : 無段階選択用
        setupColorButton(rootView, R.id.title_button, ThemeColor.titleTextColor)
        setupColorButton(rootView, R.id.date_button, ThemeColor.dateTextColor)
        setupColorButton(rootView, R.id.body_button, ThemeColor.bodyTextColor)
        setupColorButton(rootView, R.id.mention_button, ThemeColor.mentionTextColor)
        setupColorButton(rootView, R.id.mytweet_button, ThemeColor.mytweetTextColor)
        setupColorButton(rootView, R.id.read_button, ThemeColor.readTextColor)
        setupColorButton(rootView, R.id.url_button, ThemeColor.urlColor)
        setupColorButton(rootView, R.id.tab_button, ThemeColor.tabColor)
        setupColorButton(rootView, R.id.actionbar_button, ThemeColor.actionBarColor)
        setupColorButton(rootView, R.id.statusbar_button, ThemeColor.statusBarColor)
    }

    /**
     * Maps a color button to its current color and dialog title; the ids must match those in
     * setupButtons and getColorPreferenceKeyFromButtonId. An unknown id is logged and no menu
     * opens.
     */
    private val onColorButtonClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val currentColor: TPColor
            val title: Int

            // 色
            when (v.id) {
                R.id.bg_button -> {
                    currentColor = ThemeColor.bgColor
                    title = R.string.theme_change_bg
                }
                R.id.bg_mention_button -> {
                    currentColor = ThemeColor.bgMentionColor
                    title = R.string.theme_bg_reply_for_me
                }
                R.id.bg_rt_button -> {
                    currentColor = ThemeColor.bgRtColor
                    title = R.string.theme_bg_rt
                }
                R.id.title_button -> {
                    currentColor = ThemeColor.titleTextColor
                    title = R.string.theme_title
                }
                R.id.date_button -> {
                    currentColor = ThemeColor.dateTextColor
                    title = R.string.theme_date_rt
                }
                R.id.body_button -> {
                    currentColor = ThemeColor.bodyTextColor
                    title = R.string.theme_body
                }
                R.id.mention_button -> {
                    currentColor = ThemeColor.mentionTextColor
                    title = R.string.theme_body_reply_for_me
                }
                R.id.mytweet_button -> {
                    currentColor = ThemeColor.mytweetTextColor
                    title = R.string.theme_body_my_tweet
                }
                R.id.read_button -> {
                    currentColor = ThemeColor.readTextColor
                    title = R.string.theme_body_read
                }
                R.id.url_button -> {
                    currentColor = ThemeColor.urlColor
                    title = R.string.theme_name_url_hashtag
                }
                R.id.tab_button -> {
                    currentColor = ThemeColor.tabColor
                    title = R.string.theme_tab
                }
                R.id.actionbar_button -> {
                    currentColor = ThemeColor.actionBarColor
                    title = R.string.theme_actionbar
                }
                R.id.statusbar_button -> {
                    currentColor = ThemeColor.statusBarColor
                    title = R.string.theme_statusbar
                }
                else -> {
                    // Unrecognized id
                    MyLog.e("id不明 : " + v.id)
                    return
                }
            }

            // カラーメニュー表示
            showColorSelectMenu(v, currentColor, title)
        }
    }

    /**
     * A long press asks whether to reset just this color; returning true consumes the event, so
     * the normal click does not also open the color menu.
     */
    private val onColorButtonLongClickListener = View.OnLongClickListener { v ->
        showRestoreDefaultConfirmDialog(v.id)
        true
    }

    /**
     * Labels the button with the color's text and adds a default note when the current theme has
     * no stored key for it, meaning the value shown is the default. The icon is tinted with the
     * color, and every button shares the same two listener instances.
     */
    private fun setupColorButton(rootView: View, id: Int, tpColor: TPColor) {
        val activity = activity ?: return

        val btn = rootView.findViewById<Button>(id)
        var text = ThemeColor.color2text(tpColor)

        // 未設定(デフォルト値)ならデフォルト表記を追加
        val key = getColorPreferenceKeyFromButtonId(id)
        val sp = PrefUtil.getSharedPreferences(activity)!!
        if (!sp.contains(key)) {
            text += " (" + getString(R.string.theme_default) + ")"
        }

        btn.text = text
        btn.setCompoundDrawablesWithIntrinsicBounds(TPIcons.cancel.withColor(tpColor).toDrawable(activity), null, null, null)

        btn.setOnClickListener(onColorButtonClickListener)
        btn.setOnLongClickListener(onColorButtonLongClickListener)
    }

    /**
     * The adapter is created first, while the list is still empty, and is notified once the
     * samples are added. If a sample fails to load, the error is logged and the rows added before
     * it stay.
     */
    private fun setupPreviewList(rootView: View) {
        // 設定値を反映する
        reflectSettingsToView(rootView)

        // SwipeRefreshLayoutを無効化する
        val refreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The preview sits in a SwipeRefreshLayout, and the pull gesture is turned off so it does
        // nothing.
        refreshLayout.isEnabled = false

        // リスト項目
        try {
            // Clearing first keeps the samples from being added twice if this runs again.
            mStatusList.clear()
            mStatusList.add(createStatusDataFromResource(R.raw.sample_status1_mention))
            mStatusList.add(createStatusDataFromResource(R.raw.sample_status2_fennoria_with_rt))
            mStatusList.add(createStatusDataFromResource(R.raw.sample_status4_image))

            mAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            MyLog.e(e)
        }

    }

    /**
     * Fills the theme spinner from CS.PREF_THEME_ENTRIES, with positions matching array indices,
     * and selects the stored theme.
     */
    private fun setupSpinners(rootView: View) {
        val activity = activity ?: return

        // テーマスピナーの準備
        val adapter1 = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        for (s in CS.PREF_THEME_ENTRIES) {
            adapter1.add(s)
        }

        val spinner = rootView.findViewById<Spinner>(R.id.theme_spinner)
        spinner.adapter = adapter1

        val listener1 = object : AdapterView.OnItemSelectedListener {
            // Skips the first selection callback, which fires while the spinner is being set up,
            // so that only later changes by the user are saved; the flag is spent on that first
            // call whatever its position.
            private var mInitializingSpinners = true

            override fun onItemSelected(parent: AdapterView<*>,
                                        view: View?, position: Int, id: Long) {
                if (mInitializingSpinners) {
                    MyLog.d("skip by initializing")
                    mInitializingSpinners = false
                    return
                }
                // Saves the entry at the chosen position and has ConfigActivity restart this
                // fragment, whose onCreate then loads the new theme's colors.
                val sp = PrefUtil.getSharedPreferences(activity)!!
                val e = sp.edit()
                e.putString("Theme", CS.PREF_THEME_ENTRIES[position])
                e.apply()

                (activity as ConfigActivity).restartThemeConfigFragment()
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {

            }
        }
        spinner.onItemSelectedListener = listener1

        // 保存済み設定値を選択状態にする
        val sp = PrefUtil.getSharedPreferences(activity)!!

        // With no stored value, "Light" is used; if the value matches no entry, no selection is
        // made and the spinner stays at position 0.
        val value = sp.getString("Theme", "Light")
        for (i in CS.PREF_THEME_ENTRIES.indices) {
            if (CS.PREF_THEME_ENTRIES[i] == value) {
                spinner.setSelection(i)
                break
            }
        }
    }

    /**
     * Sets the bottom toolbar height from BottomToolbar.getHeight(), converted from dp to pixels,
     * and picks the light or dark overflow icon and a matching OK text color.
     */
    private fun setupToolbar(rootView: View) {
        // 高さ設定
        val bottomToolbar = rootView.findViewById<LinearLayout>(R.id.toolbar)
        val params = bottomToolbar.layoutParams
        params.height = TkUtil.dipToPixel(activity, BottomToolbar.getHeight())
        bottomToolbar.layoutParams = params

        // メニューボタン
        val menuButton = rootView.findViewById<ImageButton>(R.id.menu_button)
        menuButton.setImageResource(if (ThemeColor.isLightTheme(ThemeColor.theme))
            R.drawable.ic_menu_moreoverflow_normal_holo_light
        else
            R.drawable.ic_menu_moreoverflow_normal_holo_dark)
        val listener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                showMyOptionsMenu(v)
            }
        }
        menuButton.setOnClickListener(listener)

        // チェックボタン
        val checkButton = rootView.findViewById<Button>(R.id.ok_button)
        val checkListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                doSaveAndFinish()
            }
        }
        checkButton.setOnClickListener(checkListener)

        // テーマに合わせた文字色
        checkButton.setTextColor(if (ThemeColor.isLightTheme(ThemeColor.theme)) Color.BLACK else Color.WHITE)
    }

    /**
     * Builds the share text: a leading space and a fixed prefix, then the theme name, then either
     * the three background colors or bg=0 when the custom background is off. The grad level is
     * added only when it is set, in the same signed hex form as the button label, and the ten text
     * and bar colors follow as hex.
     */
    private fun shareDesignByTweet() {
        // テーマ設定
        val sp = PrefUtil.getSharedPreferences(activity)
        var text = " http://themes.example/d/?theme=" + sp!!.getString("Theme", "Light") + "&"
        // 背景カラー
        text += if (ThemeColor.customBg) {
            var t = "bg=" + SharedUtil.hex(ThemeColor.bgColor)
            t += "&mentionbg=" + SharedUtil.hex(ThemeColor.bgMentionColor)
            t += "&rtbg=" + SharedUtil.hex(ThemeColor.bgRtColor)
            t
        } else {
            "bg=0"
        }
        // グラデーション
        if (ThemeColor.bgGradDiffLevel != TPColor.GRAD_DIFF_NONE) {
            text += "&grad=${(if (ThemeColor.bgGradDiffLevel < 0) "-" else "")}${"%02x".format(Math.abs(ThemeColor.bgGradDiffLevel))}"
        }
        // テーマカラー
        text += "&title=" + SharedUtil.hex(ThemeColor.titleTextColor)
        text += "&date=" + SharedUtil.hex(ThemeColor.dateTextColor)
        text += "&body=" + SharedUtil.hex(ThemeColor.bodyTextColor)
        text += "&mention=" + SharedUtil.hex(ThemeColor.mentionTextColor)
        text += "&mytweet=" + SharedUtil.hex(ThemeColor.mytweetTextColor)
        text += "&read=" + SharedUtil.hex(ThemeColor.readTextColor)
        text += "&url=" + SharedUtil.hex(ThemeColor.urlColor)
        text += "&tab=" + SharedUtil.hex(ThemeColor.tabColor)
        text += "&actionbar=" + SharedUtil.hex(ThemeColor.actionBarColor)
        text += "&statusbar=" + SharedUtil.hex(ThemeColor.statusBarColor)

        // Stops after building the text when the view is gone, because the capture needs it.
        val v = view ?: return
        // The host is assumed to be ConfigActivity; the cast throws otherwise.
        val configActivity = activity as ConfigActivity

        val root = configActivity.findViewById<View>(R.id.root)
        // These views are hidden so the capture of the activity root shows mainly the preview; the
        // activity toolbar is switched to its simple form for the same reason.
        val hideTarget = arrayOf(
                v.findViewById<View>(R.id.fragment_theme_config_scroll_view),
                v.findViewById(R.id.text_preview), v.findViewById(R.id.my_list_divider),
                v.findViewById(R.id.toolbar))

        // キャプチャに含めないViewを隠す
        for (view in hideTarget) {
            view.visibility = View.GONE
        }

        // ツールバーを簡易表示に切り替える
        activityViewModel.showSimpleToolbar()

        // 画像とともにつぶやきへ追加する
        Handler().postDelayed({
            // The 10 ms delay lets the hidden views and the simple toolbar be laid out before the
            // root is captured.
            val uri = executeCapture(root)
            if (uri == null) {
                Toast.makeText(configActivity, "cannot make path of image", Toast.LENGTH_SHORT).show()
                return@postDelayed
            }

            // The compose screen gets the share text and the image Uri, and the cursor is set to 0
            // so it starts before the leading space.
            val it = activityProvider.createTweetComposeActivityIntent(configActivity, AccountId.DEFAULT)
            it.apply {
                putExtra("BODY", text)
                putExtra("URI", uri)
                putExtra("INIT_CURSOR_START", 0)
                putExtra("INIT_CURSOR_END", 0)
            }
            startActivity(it)

            // 元に戻す
            Handler().postDelayed({
                // One second after the compose screen is started, the hidden views are shown again
                // and the toolbar is restored.
                for (view in hideTarget) {
                    view.visibility = View.VISIBLE
                }
                activityViewModel.restoreToolbar()
            }, 1000)
        }, 10)
    }

    /**
     * Opens the picker at the current color; the picked color is saved by selectColor using the id
     * of the button that opened it.
     */
    private fun showColorSelectMenu(v: View, tpColor: TPColor, titleId: Int) {
        ColorSelector.showColorSelectMenu(activity, tpColor, titleId, object : ColorSelector.OnColorSelectedListener {
            override fun onColorSelected(selectedColor: TPColor) {
                selectColor(v, selectedColor)
            }
        })
    }

    /**
     * Builds one entry per selectable gradient level. Each sample is the bottom gradient color
     * made from the current background color at that level, and the entry for the stored level
     * gets the checked icon. Picking an entry saves that level through saveDiffLevel.
     */
    private fun showGradColorSelectMenu() {
        val activity = activity ?: return

        val builder = activity.asIconProvider().createIconAlertDialogBuilder(activity)
        builder.setTitle(R.string.theme_gradation)

        Pref.SELECTABLE_GRAD_DIFF_LEVELS.forEachIndexed { i, diffLevel ->
            val bgColor = BackgroundDrawableHelper.makeBottomGradColor(ThemeColor.bgColor, diffLevel)

            val icon =
                if (ThemeColor.bgGradDiffLevel == diffLevel)
                    TPIcons.colorSampleIconChecked
                else
                    TPIcons.colorSampleIcon
            builder.addMenu(Pref.SELECTABLE_GRAD_COLOR_NAMES[i], icon, TPColor(bgColor)) {
                saveDiffLevel(diffLevel)
            }
        }

        val dialog = builder.create()
        dialog.show()
    }


    /**
     * メニューボタンをクリックした時の処理
     */
    private fun showMyOptionsMenu(view: View) {
        // Throws if the fragment is no longer attached to a context.
        val context = requireContext()

        val quickAction = QuickActionUtil.create(view)

        // Runs the same sharing path as the activity's share button.
        quickAction.addItem(context, getString(R.string.menu_share_design), TPIcons.shareWithOtherApps) {
            // つぶやきで共有する
            shareDesignByTweet()
        }

        // Asks for confirmation before every color and the gradient level are reset.
        quickAction.addItem(context, getString(R.string.menu_restore_default), TPIcons.reset) {
            // 元の設定に戻す
            showRestoreDefaultAllConfirmDialog()
        }

        quickAction.a(5)
        quickAction.b(2)
        quickAction.f()
    }

    /**
     * Only the Yes button resets anything; No has no listener and changes nothing.
     */
    private fun showRestoreDefaultAllConfirmDialog() {
        val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.menu_restore_default)
        builder.setMessage(R.string.restore_default_confirm)
        builder.setPositiveButton(R.string.common_yes) { _, _ -> doRestoreDefaultAll() }
        builder.setNegativeButton(R.string.common_no, null)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Same dialog as the reset-all one, but Yes clears only the key for the given button.
     */
    private fun showRestoreDefaultConfirmDialog(buttonId: Int) {
        val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(activity)
        builder.setTitle(R.string.menu_restore_default)
        builder.setMessage(R.string.restore_default_confirm)
        builder.setPositiveButton(R.string.common_yes) { _, _ -> doRestoreDefault(buttonId) }
        builder.setNegativeButton(R.string.common_no, null)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Injection must come first because the fields are used right after it. Loading ThemeColor
     * here means the setup methods in onCreateView read the stored colors of the current theme,
     * and super.onCreate runs only after the theme has been set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // injection実行 ==================================================
        //   これ以降、@Injectでマークされたフィールドにはインスタンスがセットされる
        AppInjector.inject(this)

        val activity = requireActivity()
        sharedUtilProvider.setupApplicationConfig(activity)
        ThemeColor.load(activity, ThemeColor.theme)

        sharedUtilProvider.setTheme(activity, ThemeType.Default)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        MyLog.d("ThemeConfigFragment.onCreateView")
        val rootView = inflater.inflate(R.layout.fragment_theme_config, container, false)

        setupToolbar(rootView)
        setupSpinners(rootView)
        setupButtons(rootView)
        setupPreviewList(rootView)

        // Activityと共有するViewModel
        activityViewModel = ViewModelProviders.of(requireActivity())[ConfigActivityViewModel::class.java]

        // 共有ボタンが押されたらデザインを共有する
        activityViewModel.shareButtonSelected.observe(this, Observer {
            // Each share signal from the activity runs the same capture and compose path as the
            // menu item.
            MyLog.dd("share button selected")
            shareDesignByTweet()
        })

        return rootView
    }
}
