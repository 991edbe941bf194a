/*
 * Supplies page text to the extractors by first reading a named file from the app's internal
 * cache. Only on a miss does it show the checker's progress dialog, download the URL through the
 * checker's client and save the text under that name. Context, logger and client all come from the
 * owning MediaUrlAsyncChecker.
 */
package com.fennoria.mediaurldispatcher_impl

import jp.quasatro.util.IOUtil
import jp.quasatro.util.TkUtil

class MediaUrlJsonLoader(private val checker: MediaUrlAsyncChecker) : JsonLoader {

    override suspend fun loadCacheFileOrDownload(
        fileName: String,
        url: String
    ): String? {
        //キャッシュがあるかチェック
        val context = checker.context
        val html = IOUtil.loadInternalStorageCacheFileToString(fileName, context)
        if (html != null) {
            checker.logger.dd { "found html cache file[$fileName]" } //キャッシュあり
            return html
        }

        //キャッシュなし
        checker.logger.dd { "html cache file not found[$fileName]" } //キャッシュなし

        showProgressDialog()

        val loadedHTML = TkUtil.downloadStringWithRedirect(checker.okHttpClient,url, {
        })
        // A failed download is not written to the cache, so the next call for this file downloads
        // again.
        if (loadedHTML == null) {
            checker.logger.dd { "load error[$url]" } //エラー

            return null
        }

        // ファイルへ保存
        IOUtil.dumpFileToInternalStorageCache(fileName, loadedHTML, checker.context)
        checker.logger.dd { "dump[$fileName]" } //ダンプ実行

        return loadedHTML
    }

    override suspend fun showProgressDialog() {
        checker.showProgressDialog()
    }

}
