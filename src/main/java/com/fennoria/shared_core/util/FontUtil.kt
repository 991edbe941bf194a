/*
 * Loads an optional custom font from the path in TPFontPathConfig, caches it, and applies it to
 * TextViews; load must run first for the font to appear.
 */
package com.fennoria.shared_core.util

import android.graphics.Typeface
import android.widget.TextView
import com.fennoria.shared_core.TPFontPathConfig
import java.io.File
import jp.quasatro.util.MyLog

object FontUtil {

    private var sTypeface: Typeface? = null

    /**
     * フォント設定ロード
     *
     * ・ファイルが存在しないならnull（デフォルトフォントを使う）
     */
    fun load() {
        val fontPath = TPFontPathConfig.fontPath
        if ((fontPath != null) && File(fontPath).exists()) {
            try {
                sTypeface = Typeface.createFromFile(fontPath)
            } catch (e: Throwable) {
                MyLog.w(e)
            }
        } else {
            sTypeface = null
        }
    }

    fun setAppTypeface(textView: TextView, typefaceStyle: Int? = null) {
        // With a style, a null typeface still sets that style on the default font; without one,
        // the view is left untouched when no font is loaded.
        if (typefaceStyle != null) {
            textView.setTypeface(sTypeface, typefaceStyle)
        } else {
            sTypeface?.let {
                textView.setTypeface(it)
            }
        }
    }

    @JvmName("setAppTypefaceOf")
    fun TextView.setAppTypeface(typefaceStyle: Int? = null) = setAppTypeface(this, typefaceStyle)
}
