package com.fennoria.config.ui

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
import com.fennoria.common.AppInjector
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.R
import com.fennoria.config_api.BottomToolbarUtil
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThemeColor
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import javax.inject.Inject
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

/**
 * Settings screen that previews the seven-button bottom toolbar and lets the user change each
 * button's function and color, rotate the buttons, and set height, transparency and auto-hide.
 * Every change is saved at once and the preview is redrawn.
 */
class BottomToolbarConfigFragment : Fragment() {

    @Inject
    lateinit var iconProvider: IconProvider

    @Inject
    lateinit var sharedUtilProvider: SharedUtilProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        requireActivity().also { activity ->
            AppInjector.inject(this)
            sharedUtilProvider.setupApplicationConfig(activity)
            ThemeColor.load(activity, ThemeColor.theme)
            sharedUtilProvider.setTheme(activity, ThemeType.Default)
        }
        // The theme is applied before super.onCreate, so views created afterwards pick it up.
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
        val activity = activity ?: return

        // 背景透過
        run {
            val checkbox = v.findViewById<CheckBox>(R.id.transparent_toolbar_check)
            checkbox.isChecked = BottomToolbar.transparent
            checkbox.setOnClickListener {
                BottomToolbar.transparent = checkbox.isChecked
                TPConfig.save(this.activity)
                // ツールバーに反映
                setupToolbar(view)
            }
        }

        // ボトムツールバー自動非表示設定
        run {
            val checkbox = v.findViewById<CheckBox>(R.id.bottom_toolbar_auto_hide_check)
            checkbox.isChecked = TPConfig.autoHideBottomToolbar.value
            checkbox.setOnClickListener {
                TPConfig.autoHideBottomToolbar.value = checkbox.isChecked
                MyLog.d("toolbar auto config: [${TPConfig.autoHideBottomToolbar.value}], direction down[${TPConfig.autoHideBottomToolbarWhenScrollingDown.value}]")
                TPConfig.save(this.activity)
            }
        }
        run {
            val checkbox = v.findViewById<CheckBox>(R.id.bottom_toolbar_auto_hide_when_scrolling_down)
            checkbox.isChecked = TPConfig.autoHideBottomToolbarWhenScrollingDown.value
            checkbox.setOnClickListener {
                TPConfig.autoHideBottomToolbarWhenScrollingDown.value = checkbox.isChecked
                MyLog.d("toolbar auto config: [${TPConfig.autoHideBottomToolbar.value}], direction down[${TPConfig.autoHideBottomToolbarWhenScrollingDown.value}]")
                TPConfig.save(this.activity)
            }
        }

        // toolbar height
        run {
            val button = v.findViewById<Button>(R.id.toolbar_height_button)
            button.setOnClickListener { showToolbarHeightSettingDialog() }
        }

        // 左右スライド
        run {
            val button = v.findViewById<ImageButton>(R.id.rotateLeftButton)
            button.setImageDrawable(TPIcons.rotateToLeft.toDrawable(activity))
            // true rotates to the left, false to the right.
            button.setOnClickListener { doRotateToolbarButtons(v, true) }
        }
        run {
            val button = v.findViewById<ImageButton>(R.id.rotateRightButton)
            button.setImageDrawable(TPIcons.rotateToRight.toDrawable(activity))
            button.setOnClickListener { doRotateToolbarButtons(v, false) }
        }
    }

    /**
     * v must be the fragment's root view. A null v throws, so callers passing `view` must run only
     * while the view exists.
     */
    private fun setupToolbar(v: View?) {
        val activity = activity
        val llToolbar = v!!.findViewById<LinearLayout>(R.id.toolbar)

        // height
        llToolbar.layoutParams.also { layoutParams ->
            layoutParams.height = TkUtil.dipToPixel(activity, BottomToolbar.height)
            // Assigning layoutParams back makes the new height take effect.
            llToolbar.layoutParams = layoutParams
        }

        if (BottomToolbar.transparent) {
            v.findViewById<View>(R.id.my_list_divider).visibility = View.GONE
        } else {
            v.findViewById<View>(R.id.my_list_divider).visibility = View.VISIBLE
        }

        // functions and colors are read by the same index as buttons, so both must be at least as
        // long as buttons.
        val functions = BottomToolbarUtil.functionButtons
        val colors = BottomToolbarUtil.colors

        for (i in 0 until BottomToolbarUtil.buttons.size) {
            setupToolbarButton(v, BottomToolbarUtil.buttons[i], functions[i], colors[i])
        }
        // The preview always hides the menu button.
        v.findViewById<View>(R.id.menu_button).visibility = View.GONE
    }

    private fun setupToolbarButton(v: View, buttonId: Int, fn: Int, color: TPColor) {
        val button = v.findViewById<ImageButton>(buttonId)
        if (BottomToolbar.transparent) {
            button.setBackgroundResource(R.drawable.toolbar_button_bg_transparent)
        } else {
            button.setBackgroundResource(R.drawable.toolbar_button_bg)
        }
        BottomToolbarUtil.setButtonImageDescription(activity, fn, button, color)

        button.setOnClickListener { doChangeToolbarButtonFunction(buttonId) }
        // Returning true consumes the long press, so the click listener does not also fire.
        button.setOnLongClickListener {
            doChangeToolbarButtonColor(buttonId)
            true
        }
    }

    private fun doRotateToolbarButtons(v: View, toLeft: Boolean) {
        val toolbarLayout = v.findViewById<LinearLayout>(R.id.toolbar)
        // The animation is cleared only in onAnimationEnd, so a second tap during the 200 ms slide
        // is ignored instead of rotating twice.
        if (toolbarLayout.animation != null) {
            MyLog.d("アニメーション中なので何もしない")
            return
        }

        // Slides the whole toolbar by 1/7 of its own width, which is one of the seven button
        // slots, in the rotation direction.
        val anim = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            (if (toLeft) {
                (-1f) / 7
            } else {
                1f / 7
            }),
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f
        )
        // The view returns to its start position after the slide; the rotated config is what shows
        // the new order.
        anim.fillAfter = false
        anim.duration = 200
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {
            }

            override fun onAnimationRepeat(arg0: Animation) {
            }

            override fun onAnimationEnd(arg0: Animation) {
                // Clearing the animation re-enables the guard above for the next rotation.
                toolbarLayout.animation = null
                // Hidden while the seven values are reassigned and redrawn, then shown again at
                // the end.
                toolbarLayout.visibility = View.INVISIBLE
                // Rotating left shifts each slot to the one before it and moves slot 1 to slot 7.
                // For example, functions 1,2,3,4,5,6,7 become 2,3,4,5,6,7,1. Colors rotate the
                // same way so each color stays with its function.
                if (toLeft) {
                    val save1Function = BottomToolbar.functionButton1
                    BottomToolbar.functionButton1 = BottomToolbar.functionButton2
                    BottomToolbar.functionButton2 = BottomToolbar.functionButton3
                    BottomToolbar.functionButton3 = BottomToolbar.functionButton4
                    BottomToolbar.functionButton4 = BottomToolbar.functionButton5
                    BottomToolbar.functionButton5 = BottomToolbar.functionButton6
                    BottomToolbar.functionButton6 = BottomToolbar.functionButton7
                    BottomToolbar.functionButton7 = save1Function

                    val save1Color = BottomToolbar.colorButton1
                    BottomToolbar.colorButton1 = BottomToolbar.colorButton2
                    BottomToolbar.colorButton2 = BottomToolbar.colorButton3
                    BottomToolbar.colorButton3 = BottomToolbar.colorButton4
                    BottomToolbar.colorButton4 = BottomToolbar.colorButton5
                    BottomToolbar.colorButton5 = BottomToolbar.colorButton6
                    BottomToolbar.colorButton6 = BottomToolbar.colorButton7
                    BottomToolbar.colorButton7 = save1Color
                } else {
                    val save7Function = BottomToolbar.functionButton7
                    BottomToolbar.functionButton7 = BottomToolbar.functionButton6
                    BottomToolbar.functionButton6 = BottomToolbar.functionButton5
                    BottomToolbar.functionButton5 = BottomToolbar.functionButton4
                    BottomToolbar.functionButton4 = BottomToolbar.functionButton3
                    BottomToolbar.functionButton3 = BottomToolbar.functionButton2
                    BottomToolbar.functionButton2 = BottomToolbar.functionButton1
                    BottomToolbar.functionButton1 = save7Function

                    val save7Color = BottomToolbar.colorButton7
                    BottomToolbar.colorButton7 = BottomToolbar.colorButton6
                    BottomToolbar.colorButton6 = BottomToolbar.colorButton5
                    BottomToolbar.colorButton5 = BottomToolbar.colorButton4
                    BottomToolbar.colorButton4 = BottomToolbar.colorButton3
                    BottomToolbar.colorButton3 = BottomToolbar.colorButton2
                    BottomToolbar.colorButton2 = BottomToolbar.colorButton1
                    BottomToolbar.colorButton1 = save7Color
                }
                TPConfig.save(activity)
                setupToolbar(view)

                toolbarLayout.visibility = View.VISIBLE
            }

        })
        toolbarLayout.startAnimation(anim)
    }

    private fun doChangeToolbarButtonColor(buttonId: Int) {
        val activity = activity ?: return

        // Any id other than button2 to button7 falls back to button1's key.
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

        // Any id other than button1 to button7 falls back to function 3, the home entry in the
        // function menu.
        var functionNo = 3
        if (buttonId == R.id.button1) {
            functionNo = BottomToolbar.functionButton1
        } else if (buttonId == R.id.button2) {
            functionNo = BottomToolbar.functionButton2
        } else if (buttonId == R.id.button3) {
            functionNo = BottomToolbar.functionButton3
        } else if (buttonId == R.id.button4) {
            functionNo = BottomToolbar.functionButton4
        } else if (buttonId == R.id.button5) {
            functionNo = BottomToolbar.functionButton5
        } else if (buttonId == R.id.button6) {
            functionNo = BottomToolbar.functionButton6
        } else if (buttonId == R.id.button7) {
            functionNo = BottomToolbar.functionButton7
        }

        // Each color entry shows the button's current function icon, so the user sees the result.
        val functionIcon = BottomToolbarUtil.getIconByFunction(functionNo)

        // 現在の設定値を取得
        val pref = PrefUtil.getSharedPreferences(activity)
        // A missing key reads as the default icon color.
        val currentColor = TPColor(pref!!.getInt(colorKey, TPColor.ICON_DEFAULT_COLOR.value))

        val builder = iconProvider.createIconAlertDialogBuilder(activity)

        // 色一覧
        val colorNames = resources.getStringArray(R.array.color_names)
        for (i in TPColor.SELECTABLE_COLORS.indices) {
            val color = TPColor.SELECTABLE_COLORS[i]

            // colorNames is indexed in parallel with SELECTABLE_COLORS, so the string array needs
            // at least as many entries.
            var colorName = colorNames[i]
            if (color == currentColor) {
                colorName += " [CURRENT]"
            }

            builder.addMenu(colorName, functionIcon, color) {
                setColor(color, colorKey)
            }
        }

        builder.addMenu(R.string.default_color, functionIcon) {
            setColor(TPColor.ICON_DEFAULT_COLOR, colorKey)
        }

        builder.create().show()
    }

    private fun setColor(color: com.fennoria.domain.TPColor, colorKey: String) {
        // 保存
        val pref = PrefUtil.getSharedPreferences(activity)
        // When preferences are unavailable, nothing is saved and the preview is not redrawn.
        pref?.edit()?.let { editor ->
            editor.putInt(colorKey, color.value)
            // apply() updates the in-memory preferences at once, so the load below already sees
            // the new value even though the disk write is asynchronous.
            editor.apply()
            // 保存結果を読み込む
            TPConfig.load(activity)
            setupToolbar(view)
        }
    }

    private fun doChangeToolbarButtonFunction(buttonId: Int) {
        val activity = activity ?: return
        val alertDialogBuilder = iconProvider.createIconAlertDialogBuilder(activity)
        alertDialogBuilder.setTitle(R.string.change_function)

        // Any id other than button2 to button7 falls back to button1's key.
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

        // The stored numbers do not follow menu order: 6 is the hidden button and is listed last.
        alertDialogBuilder.addMenu(R.string.menu_new, TPIcons.newTweet) { setFunction(key, 1) }
        alertDialogBuilder.addMenu(R.string.menu_search, TPIcons.search) { setFunction(key, 2) }

        alertDialogBuilder.addMenu(R.string.menu_home, TPIcons.homeTab) { setFunction(key, 3) }
        alertDialogBuilder.addMenu(R.string.reply_button, TPIcons.replyTab) { setFunction(key, 4) }

        alertDialogBuilder.addMenu(R.string.menu_refresh, TPIcons.reload) { setFunction(key, 5) }

        alertDialogBuilder.addMenu(R.string.pane_name_lists, TPIcons.listsConfig) { setFunction(key, 7) }
        alertDialogBuilder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) { setFunction(key, 8) }
        alertDialogBuilder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) { setFunction(key, 9) }
        alertDialogBuilder.addMenu(R.string.menu_show_image_only, TPIcons.picture) { setFunction(key, 10) }
        alertDialogBuilder.addMenu(R.string.pane_name_trend, TPIcons.trend) { setFunction(key, 11) }
        alertDialogBuilder.addMenu(R.string.pane_name_dm, TPIcons.dm) { setFunction(key, 12) }
        alertDialogBuilder.addMenu(R.string.menu_hidden_button, TPIcons.none) { setFunction(key, 6) }

        alertDialogBuilder.setPositiveButton(R.string.common_cancel, null)
        alertDialogBuilder.show()
    }

    /**
     * Saves a function number under key, then reloads the config and redraws the preview, the same
     * way setColor does.
     */
    private fun setFunction(key: String, function: Int) {
        val pref = PrefUtil.getSharedPreferences(activity)
        val editor = pref!!.edit()
        editor.putInt(key, function)
        editor.apply()
        // 保存結果を読み込む
        TPConfig.load(activity)
        setupToolbar(view)
    }

    private fun showToolbarHeightSettingDialog() {
        val alertDialogBuilder = MyAlertDialog.Builder(activity)

        // 選択候補
        val displayItems = arrayOf<CharSequence>(
            "32", "38", "42", "48", "52"
        )
        // Heights in dp, parallel to displayItems, so both arrays must stay the same length and
        // order.
        val actualItems = intArrayOf(32, 38, 42, 48, 52)

        // 現在の選択位置を取得
        val currentHeight = BottomToolbar.height
        var currentIndex = -1
        for (i in actualItems.indices) {
            if (currentHeight == actualItems[i]) {
                currentIndex = i
                break
            }
        }
        // A saved height that is not in the list gets no current-selection mark.
        if (currentIndex >= 0) {
            displayItems[currentIndex] = ">" + displayItems[currentIndex] // 現在選択中マークを付ける
        }

        alertDialogBuilder.setItems(displayItems) { _: DialogInterface, which: Int ->
            if (which >= 0 && which < actualItems.size) {
                BottomToolbar.height = actualItems[which]
                TPConfig.save(activity)
                setupToolbar(view)
            }
        }

        alertDialogBuilder.show()
    }
}
