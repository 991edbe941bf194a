/*
 * Builds the optional custom FontFamily from a font path stored in preferences, and clears that
 * stored path when the file is gone.
 */
package com.fennoria.core_compose

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.fennoria.shared_core.TPFontPathConfig

import java.io.File

import jp.quasatro.util.MyLog

internal object TPComposeFontProvider {
    var myFontFamily: FontFamily? = null

    fun setup() {
        val fontFilePathInPrefs = TPFontPathConfig.fontPath
        val fontFile = fontFilePathInPrefs?.let { File(it) }
        val myFontFamily = if (fontFile != null) {
            if (fontFile.exists()) {
                FontFamily(Font(fontFile))
            } else {
                MyLog.ww("フォントファイルが存在しないのでクリアします[$fontFilePathInPrefs]")
                TPFontPathConfig.clear()
                null
            }
        } else {
            null
        }
        // The local shadows the field, so this line publishes the result, which is null when no
        // path is stored or the file is missing.
        this.myFontFamily = myFontFamily
    }
}
