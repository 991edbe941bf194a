/*
 * Holds the bottom toolbar settings as app-wide mutable state, with the defaults below in effect
 * until load runs. load reads the height, transparency, eight slots and three jump-to buttons from
 * the preferences. save writes back only the height and transparency. Each slot pairs its view ids
 * with a stored function and color.
 */
package com.fennoria.shared_core

import android.content.SharedPreferences
import com.fennoria.domain.BottomToolbarButton
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.BottomToolbarJumpToButton
import com.fennoria.domain.EditionType
import com.fennoria.domain.TPColor

/**
 * The bottom toolbar's look: its height (dp), whether its buttons are drawn on a transparent
 * background, each slot's function and icon color ("ToolbarFunctionButtonN" /
 * "ToolbarColorButtonN") and the targets of the jump-to-tab buttons.
 */
object BottomToolbarConfig {

    /**
     * Renames the property getter on the JVM so it does not clash with the getHeight function
     * below, which has the same signature.
     */
    @get:JvmName("heightValue")
    var height: Int = DEFAULT_HEIGHT_DP

    var transparent: Boolean = false

    fun getHeight(): Int = height

    /**
     * layout, button, new mark, sub icon of each slot.
     */
    private val SLOT_IDS = listOf(
        intArrayOf(R.id.button1layout, R.id.button1, R.id.button1new, R.id.button1sub),
        intArrayOf(R.id.button2layout, R.id.button2, R.id.button2new, R.id.button2sub),
        intArrayOf(R.id.button3layout, R.id.button3, R.id.button3new, R.id.button3sub),
        intArrayOf(R.id.button4layout, R.id.button4, R.id.button4new, R.id.button4sub),
        intArrayOf(R.id.button5layout, R.id.button5, R.id.button5new, R.id.button5sub),
        intArrayOf(R.id.button6layout, R.id.button6, R.id.button6new, R.id.button6sub),
        intArrayOf(R.id.button7layout, R.id.button7, R.id.button7new, R.id.button7sub),
        intArrayOf(R.id.button8layout, R.id.button8, R.id.button8new, R.id.button8sub),
    )

    /**
     * The function each slot gets when nothing usable is stored, by position: slot 1 gets HOME and
     * slot 8 gets NONE.
     */
    private val DEFAULT_FUNCTIONS = listOf(
        BottomToolbarFunction.HOME,
        BottomToolbarFunction.REPLY,
        BottomToolbarFunction.SEARCH,
        BottomToolbarFunction.LISTS,
        BottomToolbarFunction.RELOAD,
        BottomToolbarFunction.SCROLL_TO_TOP,
        BottomToolbarFunction.NEW_TWEET,
        BottomToolbarFunction.NONE,
    )

    /**
     * Built from the defaults at first use, then rebuilt by each load.
     */
    var buttons: List<BottomToolbarButton> = createButtons(null)
        private set

    val jumpToButton1 = BottomToolbarJumpToButton(1)
    val jumpToButton2 = BottomToolbarJumpToButton(2)
    val jumpToButton3 = BottomToolbarJumpToButton(3)

    /**
     * A stored height that is no number gives the default.
     */
    @Suppress("UNUSED_PARAMETER")
    fun load(pref: SharedPreferences, editionType: EditionType) {
        // The height is stored as text: "56" gives 56, while "abc" or a missing key gives 48.
        height = pref.getString(KEY_HEIGHT, null)?.toIntOrNull() ?: DEFAULT_HEIGHT_DP
        transparent = pref.getBoolean(KEY_TRANSPARENT, false)
        buttons = createButtons(pref)
        jumpToButton1.load(pref)
        jumpToButton2.load(pref)
        jumpToButton3.load(pref)
    }

    /**
     * An unknown or missing function number gives the slot's default.
     */
    private fun createButtons(pref: SharedPreferences?): List<BottomToolbarButton> {
        return SLOT_IDS.mapIndexed { i, ids ->
            val n = i + 1
            // Slot index 0 reads ToolbarFunctionButton1. Without preferences, functionNo is null
            // and the slot's default is taken.
            val functionNo = pref?.getInt("ToolbarFunctionButton$n", 0)
            val function = functionNo?.let { BottomToolbarFunction.fromInt(it) } ?: DEFAULT_FUNCTIONS[i]
            // A missing color key yields the default icon color, as does having no preferences at
            // all.
            val color = pref?.getInt("ToolbarColorButton$n", TPColor.ICON_DEFAULT_COLOR.value)
                ?.let { TPColor(it) } ?: TPColor.ICON_DEFAULT_COLOR
            BottomToolbarButton(ids[0], ids[1], ids[2], ids[3], function, color)
        }
    }

    /**
     * Only the height and transparency are written here. Slot functions, colors and jump-to
     * targets are not written.
     */
    fun save(editor: SharedPreferences.Editor) {
        editor.putString(KEY_HEIGHT, height.toString())
        editor.putBoolean(KEY_TRANSPARENT, transparent)
    }

    private const val DEFAULT_HEIGHT_DP = 48
    private const val KEY_HEIGHT = "BottomToolbarHeight"
    private const val KEY_TRANSPARENT = "BottomToolbarTransparent"
}
