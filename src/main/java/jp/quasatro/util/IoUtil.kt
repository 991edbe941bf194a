/*
 * Keeps the closeQuietly name; IOUtil.safeClose does the closing and logging.
 */
package jp.quasatro.util

import java.io.Closeable

/**
 * 以前の版の呼び出し元が使う入出力処理。処理は IOUtil が行う。
 */
object IoUtil {

    @JvmStatic fun closeQuietly(closeable: Closeable?) = IOUtil.safeClose(closeable)
}
