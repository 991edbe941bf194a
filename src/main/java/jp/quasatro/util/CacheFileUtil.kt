package jp.quasatro.util

import android.content.Context

/**
 * 以前の版の呼び出し元が使うキャッシュファイル処理。処理は IOUtil が行う。
 */
object CacheFileUtil {

    /**
     * デバッグ用にアプリの files ディレクトリへ保存する。
     */
    @JvmStatic fun dumpDebugFile(filename: String, text: String?, context: Context?): String? =
        IOUtil.dumpFileToInternalStorageAppFilesDirectory(filename, text, context)

    @JvmStatic fun loadCacheFile(filename: String, context: Context?): String? =
        IOUtil.loadInternalStorageCacheFileToString(filename, context)

    @JvmStatic fun saveCacheFile(filename: String, text: String?, context: Context?): String? =
        IOUtil.dumpFileToInternalStorageCache(filename, text, context)
}
