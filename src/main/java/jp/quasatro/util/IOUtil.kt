/*
 * Moves bytes between streams and files, and reads or writes UTF-8 text in the app's files and
 * cache directories. copyFileWithoutClose does the copying with one 8 KiB buffer. The copyFile
 * overloads wrap it, turn an IOException into a false result plus an error log, and close both
 * streams through safeClose. The dump and load helpers get their directory from StorageUtil and
 * follow one pattern: a null directory, null text or missing file gives null rather than an
 * exception.
 */
package jp.quasatro.util

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * ストリームとファイルの入出力。
 */
object IOUtil {

    /**
     * Size of the one buffer each copy reuses. Progress is reported once per read, and each read
     * is at most this many bytes.
     */
    private const val BUFFER_SIZE = 8 * 1024

    /**
     * コピーの進捗通知。totalBytes はこれまでに書き込んだバイト数、contentLength は全体のバイト数(不明なら 0)。
     */
    fun interface OnDownloadCallback {
        fun onDownloaded(totalBytes: Long, contentLength: Long)
    }

    /**
     * 以前の版の呼び出し元が使う名前の進捗通知。
     */
    fun interface Callback : OnDownloadCallback

    /**
     * 入力を最後まで出力に書き込む。どちらのストリームも閉じない。
     *
     * @return 書き込んだバイト数
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun copyFileWithoutClose(
        input: InputStream,
        output: OutputStream,
        contentLength: Long = 0,
        onProgress: ((Long, Long) -> Unit)? = null
    ): Long {
        val buffer = ByteArray(BUFFER_SIZE)
        var total = 0L
        while (true) {
            // read returns -1 only at end of stream, and a short read is written as it is, so
            // total counts the bytes actually copied. Example: a 20000-byte stream read in full
            // buffers reports 8192, 16384, then 20000.
            val n = input.read(buffer)
            if (n < 0) {
                break
            }
            output.write(buffer, 0, n)
            total += n
            onProgress?.invoke(total, contentLength)
        }
        // Flushed once at the end, so buffered output reaches its target before the caller closes
        // or reuses the stream.
        output.flush()
        return total
    }

    /**
     * 入力を最後まで出力に書き込み、両方のストリームを閉じる。失敗した場合はログに出して false を返す。
     */
    @JvmStatic
    @JvmOverloads
    fun copyFile(
        input: InputStream,
        output: OutputStream,
        contentLength: Long = 0,
        onProgress: ((Long, Long) -> Unit)? = null
    ): Boolean {
        return try {
            copyFileWithoutClose(input, output, contentLength, onProgress)
            true
        } catch (e: IOException) {
            MyLog.e(e)
            false
        } finally {
            // Runs on success and on failure, so a caller must not use either stream after
            // copyFile returns.
            safeClose(input)
            safeClose(output)
        }
    }

    @JvmStatic
    fun copyFile(input: InputStream, output: OutputStream, contentLength: Long, callback: OnDownloadCallback?): Boolean {
        // Adapts the callback interface to the lambda form. A null callback makes each progress
        // step do nothing.
        return copyFile(input, output, contentLength) { totalBytes, length ->
            callback?.onDownloaded(totalBytes, length)
        }
    }

    /**
     * ファイルをコピーする。コピー先は上書きする。
     */
    @JvmStatic
    fun copyFile(src: File, dst: File): Boolean {
        return try {
            // A missing source throws FileNotFoundException, which is an IOException, so it ends
            // in the outer catch as false.
            val input = FileInputStream(src)
            // If the target can't be opened, the input that is already open is closed here before
            // rethrowing, because copyFile(input, output) is never reached to close it.
            val output = try {
                FileOutputStream(dst)
            } catch (e: IOException) {
                safeClose(input)
                throw e
            }
            copyFile(input, output)
        } catch (e: IOException) {
            MyLog.e(e)
            false
        }
    }

    /**
     * null や閉じる際の例外を無視して閉じる。
     */
    @JvmStatic
    fun safeClose(closeable: Closeable?) {
        try {
            // Only IOException is caught and logged as a warning. Other exceptions from close
            // still propagate.
            closeable?.close()
        } catch (e: IOException) {
            MyLog.w(e)
        }
    }

    /**
     * ストリームを UTF-8 の文字列として最後まで読み込んで閉じる。
     */
    @JvmStatic
    @Throws(IOException::class)
    fun inputStreamToString(input: InputStream): String {
        // use closes the reader, and with it the stream, even when reading throws.
        return input.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    // ----------------------------------------
    // アプリのディレクトリへの保存と読み込み

    /**
     * テキストを dir/filename に UTF-8 で保存する。
     *
     * @return 保存したファイルのフルパス。失敗した場合は null
     */
    private fun dumpFile(dir: File?, filename: String, text: String?): String? {
        // With no directory or no text, nothing is written and the result is null.
        dir ?: return null
        text ?: return null
        return try {
            val file = File(dir, filename)
            // writeText replaces any existing file of that name.
            file.writeText(text, Charsets.UTF_8)
            file.absolutePath
        } catch (e: IOException) {
            MyLog.e(e)
            null
        }
    }

    private fun loadFileToString(dir: File?, filename: String): String? {
        dir ?: return null
        val file = File(dir, filename)
        // A missing file gives null without a log line. A read error is logged and also gives
        // null.
        if (!file.exists()) {
            return null
        }
        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            MyLog.e(e)
            null
        }
    }

    /**
     * アプリの files ディレクトリにテキストを保存する。
     */
    @JvmStatic
    fun dumpFileToInternalStorageAppFilesDirectory(filename: String, text: String?, context: Context?): String? {
        return dumpFile(StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context), filename, text)
    }

    /**
     * アプリの cache ディレクトリにテキストを保存する。
     */
    @JvmStatic
    fun dumpFileToInternalStorageCache(filename: String, text: String?, context: Context?): String? {
        return dumpFile(StorageUtil.getAppCacheDir(context), filename, text)
    }

    /**
     * アプリの files ディレクトリのファイルを読み込む。なければ null。
     */
    @JvmStatic
    fun loadInternalStorageAppFileToString(filename: String, context: Context?): String? {
        return loadFileToString(StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context), filename)
    }

    /**
     * アプリの cache ディレクトリのファイルを読み込む。なければ null。
     */
    @JvmStatic
    fun loadInternalStorageCacheFileToString(filename: String, context: Context?): String? {
        return loadFileToString(StorageUtil.getAppCacheDir(context), filename)
    }
}
