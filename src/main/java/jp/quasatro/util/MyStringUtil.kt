/*
 * Forwards dp-to-pixel conversion to TkUtil.dipToPixel, passing both arguments unchanged.
 */
package jp.quasatro.util

import android.content.Context

/**
 * 以前の版の呼び出し元が使う変換。処理は TkUtil が行う。
 */
object MyStringUtil {

    @JvmStatic fun dpToPx(context: Context?, dip: Int): Int = TkUtil.dipToPixel(context, dip)
}
