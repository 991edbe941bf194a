/*
 * Forwards to TkUtil, StringUtil, DialogUtil and OkHttp3Util under several alias names, passing
 * arguments through unchanged. The one exception is downloadString, which keeps only the second
 * element of the pair that TkUtil returns.
 */
package jp.quasatro.util

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import java.io.FilenameFilter

/**
 * 以前の版の呼び出し元が使うユーティリティ。処理は TkUtil、StringUtil、DialogUtil、OkHttp3Util が行う。
 */
object StringResources {

    // dip → ピクセル

    @JvmStatic fun dipToPixel(context: Context?, dip: Int): Int = TkUtil.dipToPixel(context, dip)
    /**
     * Returns a Float, so fractional pixel values are not rounded here.
     */
    @JvmStatic fun dipToPixel(context: Context?, dip: Float): Float = TkUtil.dipToPixel(context, dip)
    /**
     * dipToPx, dpToPx and getPixels are aliases of the Int dipToPixel.
     */
    @JvmStatic fun dipToPx(context: Context?, dip: Int): Int = TkUtil.dipToPixel(context, dip)
    @JvmStatic fun dpToPx(context: Context?, dip: Int): Int = TkUtil.dipToPixel(context, dip)
    @JvmStatic fun getPixels(context: Context?, dip: Int): Int = TkUtil.dipToPixel(context, dip)

    // 文字列

    /**
     * 文字列リソースのバージョン表記(%VER% と %REV%)をアプリのバージョンに置き換えて返す。
     */
    @JvmStatic fun load(context: Context, stringId: Int): String = TkUtil.getAppVersionString(context, stringId)

    /**
     * Alias of StringUtil.extractMatchString: group 1 of the first match, otherwise defaultValue.
     */
    @JvmStatic fun findByRegex(regex: String, target: String?, defaultValue: String?): String? =
        StringUtil.extractMatchString(regex, target, defaultValue)

    @JvmStatic fun makeHash(s: String): String = StringUtil.md5(s)

    @JvmStatic fun parseUrlParams(url: String): HashMap<String, String> = TkUtil.getParamsFromUrl(url)

    @JvmStatic fun createRegexFilter(regex: String): FilenameFilter = TkUtil.getFileRegexFilter(regex)

    @JvmStatic fun createRegexFilenameFilter(regex: String): FilenameFilter = TkUtil.getFileRegexFilter(regex)

    // 通信

    /**
     * URL の内容を文字列で取得する(リダイレクトに従う)。失敗した場合は null。
     */
    @JvmStatic fun downloadString(url: String?): String? =
        TkUtil.downloadStringWithRedirectAsResponsePairOrNull(OkHttp3Util.getOkHttpClient(), url).second

    /**
     * Same as downloadString: uses the shared OkHttp client and returns the second element of
     * TkUtil's result pair.
     */
    @JvmStatic fun fetchString(url: String?): String? = downloadString(url)

    // ダイアログ

    @JvmStatic fun showProgressDialog(context: Context?, message: String?, cancelable: Boolean): ProgressDialog? =
        DialogUtil.showProgressDialog(context, message, cancelable)

    /**
     * Both dismiss methods pass the dialog unchanged to DialogUtil.safeCloseDialog.
     */
    @JvmStatic fun dismissDialog(dialog: Dialog?) = DialogUtil.safeCloseDialog(dialog)

    @JvmStatic fun dismissProgressDialog(dialog: Dialog?) = DialogUtil.safeCloseDialog(dialog)
}
