/*
 * Forwards to StringResources.downloadString and TkUtil.getFileRegexFilter without changing
 * arguments or results.
 */
package jp.quasatro.util

import java.io.FilenameFilter

/**
 * 以前の版の呼び出し元が使う通信・ファイル名フィルター。処理は StringResources と TkUtil が行う。
 */
object WebBrowser {

    @JvmStatic fun downloadString(url: String?): String? = StringResources.downloadString(url)

    @JvmStatic fun createRegexFileFilter(regex: String): FilenameFilter = TkUtil.getFileRegexFilter(regex)
}
