/*
 * Turns off fallback line spacing on API 28 and later, where isFallbackLineSpacing exists; earlier
 * versions are left as they are.
 */
package jp.quasatro.util

import android.os.Build
import android.widget.TextView

/**
 * Android 9 以降では、絵文字などの代替フォントの行の高さで行間が広がらないように、代替フォントの行間を使わない。
 */
fun TextView.fixTextViewFallbackLineSpacingOnAndroid9OrLater() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        isFallbackLineSpacing = false
    }
}

/**
 * Non-extension form for Java callers.
 */
@JvmName("fixTextViewFallbackLineSpacingOnAndroid9OrLaterOf")
fun fixTextViewFallbackLineSpacingOnAndroid9OrLater(textView: TextView) {
    textView.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
}
