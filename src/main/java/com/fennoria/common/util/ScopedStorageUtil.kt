/*
 * Both paths end with a row in MediaStore's images collection and report failure as null rather
 * than throwing. The Android 10+ path inserts a pending row, streams the file into it and then
 * clears the pending flag, deleting the row if any step fails. The Android 9 and earlier path
 * first copies the file into a real directory and then registers its absolute path. The first
 * method is callable only on API 29 and later.
 */
package com.fennoria.common.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import java.io.File
import java.io.FileInputStream

/**
 * 画像ファイルをギャラリー(MediaStore)に登録する。Android 10 以降は相対パスと保留フラグで、Android 9 以前はファイルを
 * コピーしてからそのパスで登録する。
 */
object ScopedStorageUtil {

    /**
     * Android 10 以降: srcFile を volumeName の relativePath に filename で登録する。書き込みの間は保留フラグ(IS_PENDING)で
     * 他のアプリから見えないようにする。失敗した場合は null。
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @JvmStatic
    fun copyImageFileWithPendingFlagForAfterAndroid10(
        resolver: ContentResolver,
        relativePath: String,
        volumeName: String,
        filename: String,
        description: String,
        srcFile: File?,
        mimeType: String
    ): Uri? {
        srcFile ?: return null
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.DESCRIPTION, description)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A null insert means MediaStore created no row, so there is nothing to delete.
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(volumeName), values) ?: run {
            MyLog.ee("insert failed [$relativePath/$filename]")
            return null
        }
        return try {
            // Failures inside the try, including a failed copy, are turned into exceptions so that
            // one catch removes the half-written row.
            val output = resolver.openOutputStream(uri) ?: throw IllegalStateException("cannot open [$uri]")
            if (!IOUtil.copyFile(FileInputStream(srcFile), output)) {
                throw IllegalStateException("copy failed [$srcFile] -> [$uri]")
            }
            // Clearing first makes the update touch only IS_PENDING, so the other columns set at
            // insert stay as they were.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } catch (e: Exception) {
            MyLog.e(e)
            resolver.delete(uri, null, null)
            null
        }
    }

    /**
     * Android 9 以前: srcFile を dir/filename にコピーして、そのパスでギャラリーに登録する。
     *
     * @return 登録した Uri とコピー先のパス。失敗した場合はどちらも null
     */
    @JvmStatic
    fun copyImageFileWithInsertGalleryUntilAndroid9(
        context: Context,
        dir: File,
        filename: String,
        description: String,
        srcFile: File?,
        mimeType: String
    ): Pair<Uri?, String?> {
        srcFile ?: return Pair(null, null)
        // The result of mkdirs is not checked; if the directory cannot be made, the copy fails and
        // the method returns a pair of nulls.
        dir.mkdirs()
        val dstFile = File(dir, filename)
        if (!IOUtil.copyFile(srcFile, dstFile)) {
            return Pair(null, null)
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.DESCRIPTION, description)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            @Suppress("DEPRECATION")
            put(MediaStore.Images.Media.DATA, dstFile.absolutePath)
        }
        val uri = try {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
        // The path is reported only together with a Uri, so the two halves of the pair are either
        // both null or both set.
        return Pair(uri, if (uri != null) dstFile.absolutePath else null)
    }
}
