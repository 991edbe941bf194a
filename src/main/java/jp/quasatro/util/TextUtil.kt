/*
 * Forwards bitrate formatting and URL encoding unchanged to StringUtil.
 */
package jp.quasatro.util

/**
 * 以前の版の呼び出し元が使う文字列処理。処理は StringUtil が行う。
 */
object TextUtil {

    @JvmStatic fun formatBitrate(bitrate: String?): String = StringUtil.formatBitrate(bitrate)

    @JvmStatic fun urlEncode(s: String?): String? = StringUtil.urlEncode(s)
}
