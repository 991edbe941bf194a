/*
 * Keeps alternative names for copying and saving text. Each call goes straight to IOUtil, except
 * copyStream, which handles a missing input itself by closing the output.
 */
package jp.quasatro.util

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * 以前の版の呼び出し元が使うファイル処理。処理は IOUtil が行う。
 */
object FileUtil {

    @JvmStatic fun copyFile(src: File, dst: File): Boolean = IOUtil.copyFile(src, dst)

    /**
     * 入力を出力に書き込み、両方のストリームを閉じる。入力が null の場合は出力を閉じて false を返す。
     */
    @JvmStatic fun copyStream(input: InputStream?, output: OutputStream): Boolean {
        if (input == null) {
            IOUtil.safeClose(output)
            return false
        }
        // IOUtil.copyFile closes both streams, whether the copy succeeds or fails.
        return IOUtil.copyFile(input, output)
    }

    /**
     * アプリの cache ディレクトリにテキストを保存する。
     */
    @JvmStatic fun saveTextToFile(filename: String, text: String?, context: Context?): String? =
        IOUtil.dumpFileToInternalStorageCache(filename, text, context)
}
