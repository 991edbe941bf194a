package com.fennoria.shared_core

import android.content.SharedPreferences
import com.fennoria.domain.EditionType

/**
 * The bottom toolbar's look: its height (dp) and whether its buttons are drawn on a transparent
 * background.
 */
object BottomToolbarConfig {

    @get:JvmName("heightValue")
    var height: Int = DEFAULT_HEIGHT_DP

    var transparent: Boolean = false

    fun getHeight(): Int = height

    /**
     * A stored height that is no number gives the default.
     */
    @Suppress("UNUSED_PARAMETER")
    fun load(pref: SharedPreferences, editionType: EditionType) {
        height = pref.getString(KEY_HEIGHT, null)?.toIntOrNull() ?: DEFAULT_HEIGHT_DP
        transparent = pref.getBoolean(KEY_TRANSPARENT, false)
    }

    fun save(editor: SharedPreferences.Editor) {
        editor.putString(KEY_HEIGHT, height.toString())
        editor.putBoolean(KEY_TRANSPARENT, transparent)
    }

    private const val DEFAULT_HEIGHT_DP = 48
    private const val KEY_HEIGHT = "BottomToolbarHeight"
    private const val KEY_TRANSPARENT = "BottomToolbarTransparent"
}
