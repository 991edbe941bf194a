package jp.quasatro.util

import android.content.Context
import java.io.IOException

/**
 * assets のファイルの読み込み。
 */
object AssetUtil {

    /**
     * assets のファイルを UTF-8 の文字列で読み込む。context が null か読み込めない場合は null。
     */
    @JvmStatic fun loadAsString(path: String, context: Context?): String? {
        context ?: return null
        return try {
            context.assets.open(path).use { IOUtil.inputStreamToString(it) }
        } catch (e: IOException) {
            MyLog.e(e)
            null
        }
    }
}
