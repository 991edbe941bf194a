/*
 * A settings screen for the bottom toolbar that shows a seven-slot preview of the configured
 * buttons and lets the user change each slot's function with a tap and its color with a long
 * press, toggle transparency and auto-hide, pick a height, and rotate the slots left or right.
 * Every change follows the same cycle: write the value either through BottomToolbarConfig/TPConfig
 * and save, or straight into shared preferences followed by TPConfig.load, then call setupToolbar
 * to redraw the preview from the refreshed config. onCreateView draws the preview before it wires
 * the controls, and the toolbar redraws all depend on the fragment's view still existing.
 */
package com.fennoria.config_impl.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.R
import com.fennoria.config_api.BottomToolbarUtil
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import org.koin.android.ext.android.inject

class BottomToolbarConfigFragment : Fragment() {

    private val sharedUtilProvider: SharedUtilProvider by inject()

    /**
     * Resolved on every access by casting the host activity, so it only works while the fragment
     * is attached to a ConfigActivity; any other host makes the cast throw.
     */
    private val logger get() = (requireActivity() as ConfigActivity).logger

    /**
     * Application config and theme are applied before super.onCreate, so they are in place before
     * creation continues and before onCreateView inflates the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requireActivity().also { activity ->
            sharedUtilProvider.setupApplicationConfig(activity, logger)
            sharedUtilProvider.setTheme(activity, ThemeType.Default)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        MyLog.d("ProfileFragment.onCreateView")

        // UI生成
        val v = inflater.inflate(R.layout.fragment_toolbar_config, container, false)
        setupToolbar(v)
        setupButtons(v)

        return v
    }

    private fun setupButtons(v: View) {
        // When detached, no control is wired and the screen stays inert.
        val activity = activity ?: return

        // 背景透過
        run {
            val checkbox = v.findViewById<CheckBox>(R.id.transparent_toolbar_check)!!
            checkbox.isChecked = BottomToolbarConfig.transparent
            // Transparency changes the divider and the button backgrounds, so the preview is
            // redrawn after the save.
            checkbox.setOnClickListener {
                BottomToolbarConfig.transparent = checkbox.isChecked
                TPConfig(logger).save()
                // ツールバーに反映
                setupToolbar(view)
            }
        }

        // ボトムツールバー自動非表示設定
        run {
            val checkbox = v.findViewById<CheckBox>(R.id.bottom_toolbar_auto_hide_check)!!
            checkbox.isChecked = TPConfig.autoHideBottomToolbar.value
            // Auto-hide does not affect the preview, so this listener only saves and does not
            // redraw.
            checkbox.setOnClickListener {
                TPConfig.autoHideBottomToolbar.value = checkbox.isChecked
                MyLog.d("toolbar auto config: [${TPConfig.autoHideBottomToolbar.value}], direction down[${TPConfig.autoHideBottomToolbarWhenScrollingDown.value}]")
                TPConfig(logger).save()
            }
        }
        run {
            // The scroll-down variant is a separate flag saved on its own; both listeners log the
            // pair so the combination can be checked.
            val checkbox = v.findViewById<CheckBox>(R.id.bottom_toolbar_auto_hide_when_scrolling_down)!!
            checkbox.isChecked = TPConfig.autoHideBottomToolbarWhenScrollingDown.value
            checkbox.setOnClickListener {
                TPConfig.autoHideBottomToolbarWhenScrollingDown.value = checkbox.isChecked
                MyLog.d("toolbar auto config: [${TPConfig.autoHideBottomToolbar.value}], direction down[${TPConfig.autoHideBottomToolbarWhenScrollingDown.value}]")
                TPConfig(logger).save()
            }
        }

        // toolbar height
        run {
            val button = v.findViewById<Button>(R.id.toolbar_height_button)!!
            button.setOnClickListener { showToolbarHeightSettingDialog() }
        }

        // 左右スライド
        run {
            val button = v.findViewById<ImageButton>(R.id.rotateLeftButton)!!
            button.setImageDrawable(TPIcons.rotateToLeft.toDrawable(activity))
            // true rotates toward the left and false toward the right; both use the same
            // slot-shifting routine.
            button.setOnClickListener { doRotateToolbarButtons(v, true) }
        }
        run {
            val button = v.findViewById<ImageButton>(R.id.rotateRightButton)!!
            button.setImageDrawable(TPIcons.rotateToRight.toDrawable(activity))
            button.setOnClickListener { doRotateToolbarButtons(v, false) }
        }
    }

    /**
     * Rebuilds the whole preview from current config: height in dip converted to pixels, divider
     * visibility, the first SLOT_COUNT slot buttons, and the menu button hidden.
     */
    private fun setupToolbar(v: View?) {
        val activity = activity
        val llToolbar = v!!.findViewById<LinearLayout>(R.id.toolbar)!!

        // height
        llToolbar.layoutParams.also { layoutParams ->
            layoutParams.height = TkUtil.dipToPixel(activity, BottomToolbarConfig.height)
            // Reassigning the params, rather than only mutating them, makes the view request a new
            // layout so the new height shows.
            llToolbar.layoutParams = layoutParams
        }

        if (BottomToolbarConfig.transparent) {
            v.findViewById<View>(R.id.my_list_divider)!!.visibility = View.GONE
        } else {
            v.findViewById<View>(R.id.my_list_divider)!!.visibility = View.VISIBLE
        }

        // The page sets the first seven slots (the preview's buttons).
        for (b in BottomToolbarConfig.buttons.take(SLOT_COUNT)) {
            // Each slot's buttonId must exist in this layout, because setupToolbarButton looks it
            // up with a non-null assertion.
            setupToolbarButton(v, b.buttonId, b.function, b.color)
        }
        v.findViewById<View>(R.id.menu_button)!!.visibility = View.GONE
    }

    /**
     * Background follows the transparency flag, image and description come from the slot's
     * function and color, a tap opens the function picker and a long press opens the color picker.
     */
    private fun setupToolbarButton(v: View, buttonId: Int, fn: BottomToolbarFunction, color: TPColor) {
        val button = v.findViewById<ImageButton>(buttonId)!!
        if (BottomToolbarConfig.transparent) {
            button.setBackgroundResource(R.drawable.toolbar_button_bg_transparent)
        } else {
            button.setBackgroundResource(R.drawable.toolbar_button_bg)
        }
        BottomToolbarUtil.setButtonImage(requireContext(), fn, button, color)
        BottomToolbarUtil.setButtonDescription(requireContext(), fn, button)

        button.setOnClickListener { doChangeToolbarButtonFunction(buttonId) }
        button.setOnLongClickListener {
            doChangeToolbarButtonColor(buttonId)
            // Returning true consumes the long press, so the plain click handler does not also
            // fire.
            true
        }
    }

    private fun doRotateToolbarButtons(v: View, toLeft: Boolean) {
        val toolbarLayout = v.findViewById<LinearLayout>(R.id.toolbar)!!
        // A running rotation keeps its Animation attached until onAnimationEnd clears it, so
        // repeated taps during the 200 ms are ignored.
        if (toolbarLayout.animation != null) {
            MyLog.d("アニメーション中なので何もしない")
            return
        }

        // The shift is relative to the toolbar's own width divided by SLOT_COUNT, i.e. one slot: a
        // 700 px toolbar moves 100 px, negative for left.
        val anim = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            (if (toLeft) {
                (-1f) / SLOT_COUNT
            } else {
                1f / SLOT_COUNT
            }),
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f
        )
        // With fillAfter off the layout snaps back at the end; the redraw with rotated data then
        // makes the slots appear to have moved by one.
        anim.fillAfter = false
        anim.duration = 200
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                toolbarLayout.animation = null
                // Hidden while preferences are rewritten and the preview rebuilt, so the
                // intermediate state is not seen.
                toolbarLayout.visibility = View.INVISIBLE
                val slots = BottomToolbarConfig.buttons.take(SLOT_COUNT)
                // For slots A..G, left gives B,C,D,E,F,G,A and right gives G,A,B,C,D,E,F.
                val rotated = if (toLeft) slots.drop(1) + slots.first() else listOf(slots.last()) + slots.dropLast(1)
                val editor = PrefUtil.sharedPreferences.edit()
                // List position i is written to key suffix i + 1, so the rotated list's first
                // entry becomes slot 1's function and color.
                rotated.forEachIndexed { i, slot ->
                    editor.putInt("ToolbarFunctionButton${i + 1}", slot.function.rawValue)
                    editor.putInt("ToolbarColorButton${i + 1}", slot.color.value)
                }
                editor.apply()
                // apply updates the in-memory preferences at once, so load already reads the
                // rotated values back into BottomToolbarConfig for the redraw.
                TPConfig(logger).load()
                setupToolbar(view)

                toolbarLayout.visibility = View.VISIBLE
            }

        })
        toolbarLayout.startAnimation(anim)
    }

    private fun doChangeToolbarButtonColor(buttonId: Int) {
        val activity = activity ?: return

        // button1 and any id not matched below fall through to slot 1's key.
        var colorKey = "ToolbarColorButton1"
        if (buttonId == R.id.button2) {
            colorKey = "ToolbarColorButton2"
        } else if (buttonId == R.id.button3) {
            colorKey = "ToolbarColorButton3"
        } else if (buttonId == R.id.button4) {
            colorKey = "ToolbarColorButton4"
        } else if (buttonId == R.id.button5) {
            colorKey = "ToolbarColorButton5"
        } else if (buttonId == R.id.button6) {
            colorKey = "ToolbarColorButton6"
        } else if (buttonId == R.id.button7) {
            colorKey = "ToolbarColorButton7"
        }

        // Any id other than button1 to button7 falls back to the home function.
        val function = BottomToolbarConfig.buttons.firstOrNull { it.buttonId == buttonId }?.function
            ?: BottomToolbarFunction.HOME

        // Each color option shows this slot's own icon tinted in that color.
        val functionIcon = BottomToolbarUtil.getIconByFunction(function)

        // 現在の設定値を取得
        val pref = PrefUtil.getSharedPreferences(activity)
        // An unset key reads as the default icon color, which then gets the [CURRENT] mark if it
        // is one of the selectable colors.
        val currentColor = TPColor(pref!!.getInt(colorKey, TPColor.ICON_DEFAULT_COLOR.value))

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        // 色一覧
        val colorNames = resources.getStringArray(R.array.color_names)
        for (i in TPColor.SELECTABLE_COLORS.indices) {
            val color = TPColor.SELECTABLE_COLORS[i]

            // Names are matched to colors by index, so color_names needs at least as many entries
            // as SELECTABLE_COLORS.
            var colorName = colorNames[i]
            if (color == currentColor) {
                colorName += " [CURRENT]"
            }

            builder.addMenu(MenuIcon(functionIcon.icon, color), colorName) {
                setColor(color, colorKey)
            }
        }

        // The last entry resets the slot to the default color.
        builder.addMenu(MenuIcon(functionIcon), R.string.default_color) {
            setColor(TPColor.ICON_DEFAULT_COLOR, colorKey)
        }

        builder.create().show()
    }

    /**
     * Same write, reload, redraw cycle as setFunction; when preferences are null nothing is
     * written or redrawn.
     */
    private fun setColor(color: com.fennoria.domain.TPColor, colorKey: String) {
        // 保存
        val pref = PrefUtil.getSharedPreferences(activity)
        pref?.edit()?.let { editor ->
            editor.putInt(colorKey, color.value)
            editor.apply()
            // 保存結果を読み込む
            TPConfig(logger).load()
            setupToolbar(view)
        }
    }

    private fun doChangeToolbarButtonFunction(buttonId: Int) {
        val activity = activity ?: return
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        alertDialogBuilder.setTitle(R.string.change_function)

        // Same id-to-slot mapping as the color picker, with button1 and unmatched ids going to
        // slot 1.
        var key = "ToolbarFunctionButton1"
        if (buttonId == R.id.button2) {
            key = "ToolbarFunctionButton2"
        } else if (buttonId == R.id.button3) {
            key = "ToolbarFunctionButton3"
        } else if (buttonId == R.id.button4) {
            key = "ToolbarFunctionButton4"
        } else if (buttonId == R.id.button5) {
            key = "ToolbarFunctionButton5"
        } else if (buttonId == R.id.button6) {
            key = "ToolbarFunctionButton6"
        } else if (buttonId == R.id.button7) {
            key = "ToolbarFunctionButton7"
        }

        // The numbers are raw function values stored directly; menu order differs from their
        // numeric order, e.g. 6 (hidden) is listed last.
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.newTweet), R.string.menu_new) { setFunction(key, 1) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.search), R.string.menu_search) { setFunction(key, 2) }

        alertDialogBuilder.addMenu(MenuIcon(TPIcons.homeTab), R.string.menu_home) { setFunction(key, 3) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.replyTab), R.string.reply_button) { setFunction(key, 4) }

        alertDialogBuilder.addMenu(MenuIcon(TPIcons.reload), R.string.menu_refresh) { setFunction(key, 5) }

        alertDialogBuilder.addMenu(MenuIcon(TPIcons.listsConfig), R.string.pane_name_lists) { setFunction(key, 7) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.scrollToTop), R.string.menu_scroll_to_top) { setFunction(key, 8) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.scrollToBottom), R.string.menu_scroll_to_bottom) { setFunction(key, 9) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.picture), R.string.menu_show_image_only) { setFunction(key, 10) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.trend), R.string.pane_name_trend) { setFunction(key, 11) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.dm), R.string.pane_name_dm) { setFunction(key, 12) }
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.none), R.string.menu_hidden_button) { setFunction(key, 6) }

        alertDialogBuilder.setPositiveButton(R.string.common_cancel)
        alertDialogBuilder.show()
    }

    /**
     * Writes the raw function value, reloads config so BottomToolbarConfig reflects it, then
     * redraws the preview.
     */
    private fun setFunction(key: String, function: Int) {
        val pref = PrefUtil.getSharedPreferences(activity)
        val editor = pref!!.edit()
        editor.putInt(key, function)
        editor.apply()
        // 保存結果を読み込む
        TPConfig(logger).load()
        setupToolbar(view)
    }

    private fun showToolbarHeightSettingDialog() {
        val alertDialogBuilder = MyAlertDialog.Builder(activity)

        // 選択候補
        val displayItems = arrayOf<CharSequence>(
            "32", "38", "42", "48", "52"
        )
        // Parallel to displayItems: index n shows displayItems[n] and stores actualItems[n] as the
        // height in dip.
        val actualItems = intArrayOf(32, 38, 42, 48, 52)

        // 現在の選択位置を取得
        val currentHeight = BottomToolbarConfig.height
        // Stays -1 when the stored height is not one of the choices, and then no item is marked; a
        // height of 42 gives index 2 and the label ">42".
        var currentIndex = -1
        for (i in actualItems.indices) {
            if (currentHeight == actualItems[i]) {
                currentIndex = i
                break
            }
        }
        if (currentIndex >= 0) {
            displayItems[currentIndex] = ">" + displayItems[currentIndex] // 現在選択中マークを付ける
        }

        alertDialogBuilder.setItems(displayItems) { _: DialogInterface, which: Int ->
            if (which >= 0 && which < actualItems.size) {
                // Height goes through BottomToolbarConfig and TPConfig.save rather than a direct
                // preference write, then the preview is redrawn at the new size.
                BottomToolbarConfig.height = actualItems[which]
                TPConfig(logger).save()
                setupToolbar(view)
            }
        }

        alertDialogBuilder.show()
    }

    companion object {
        /**
         * One count drives the preview slots, the one-slot animation distance, and the list that
         * rotation rewrites.
         */
        private const val SLOT_COUNT = 7
    }
}
