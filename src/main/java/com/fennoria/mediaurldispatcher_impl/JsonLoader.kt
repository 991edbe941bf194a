/*
 * Callbacks a movie extractor uses to show progress and fetch cached-or-downloaded text.
 */
package com.fennoria.mediaurldispatcher_impl

interface JsonLoader {
    suspend fun showProgressDialog()
    suspend fun loadCacheFileOrDownload(url: String, fileName: String): String?
}
