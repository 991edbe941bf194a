/*
 * Cursor helpers that look up a column by name and return its value in the current row, or null
 * when that value is SQL NULL; GalleryUtil reads the gallery's rows with them.
 */
package com.fennoria.shared_core.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import jp.quasatro.util.MyLog
import java.io.File

internal fun Cursor.getColumnAsInt(columnName: String): Int? {
    val index = getColumnIndex(columnName)
    return if (isNull(index)) null else getInt(index)
}

internal fun Cursor.getColumnAsLong(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if (isNull(index)) null else getLong(index)
}

internal fun Cursor.getColumnAsString(columnName: String): String? {
    val index = getColumnIndex(columnName)
    return if (isNull(index)) null else getString(index)
}

/**
 * MediaStore (gallery) entries of saved media, and what the gallery knows about a content URI.
 */
object GalleryUtil {

    /**
     * What is known of a picture or video; null where it is unknown.
     */
    class ContentInfo {
        var displayName: String? = null
        var title: String? = null
        var mimeType: String? = null
        var width: Int? = null
        var height: Int? = null
        var size: Long? = null
        var dateModified: Long? = null
        var dateAdded: Long? = null
        var dateTaken: Long? = null
    }

    /**
     * The columns the resolver gives for the URI; an empty info when it has no row for it.
     */
    fun queryContentInfo(contentResolver: ContentResolver, uri: Uri): ContentInfo {
        val info = ContentInfo()
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) {
                return info
            }
            fun has(column: String) = cursor.getColumnIndex(column) >= 0
            if (has(MediaStore.MediaColumns.DISPLAY_NAME)) info.displayName = cursor.getColumnAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            if (has(MediaStore.MediaColumns.TITLE)) info.title = cursor.getColumnAsString(MediaStore.MediaColumns.TITLE)
            if (has(MediaStore.MediaColumns.MIME_TYPE)) info.mimeType = cursor.getColumnAsString(MediaStore.MediaColumns.MIME_TYPE)
            if (has(MediaStore.MediaColumns.WIDTH)) info.width = cursor.getColumnAsInt(MediaStore.MediaColumns.WIDTH)
            if (has(MediaStore.MediaColumns.HEIGHT)) info.height = cursor.getColumnAsInt(MediaStore.MediaColumns.HEIGHT)
            if (has(MediaStore.MediaColumns.SIZE)) info.size = cursor.getColumnAsLong(MediaStore.MediaColumns.SIZE)
            if (has(MediaStore.MediaColumns.DATE_MODIFIED)) info.dateModified = cursor.getColumnAsLong(MediaStore.MediaColumns.DATE_MODIFIED)
            if (has(MediaStore.MediaColumns.DATE_ADDED)) info.dateAdded = cursor.getColumnAsLong(MediaStore.MediaColumns.DATE_ADDED)
            if (has(MediaStore.Images.ImageColumns.DATE_TAKEN)) info.dateTaken = cursor.getColumnAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN)
        }
        return info
    }

    /**
     * The common columns of a new gallery entry; DATE_TAKEN is the time of saving (ms).
     */
    fun makeValues(mimeType: String, displayName: String, title: String): ContentValues {
        return ContentValues().apply {
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
        }
    }

    /**
     * Registers a file saved by path (Android 9 and before) with its size and type; videos also
     * get duration and resolution when they can be read. Failures are only logged.
     */
    fun updateGalleryViaContentResolverForUntilAndroid9(
        context: Context,
        filepath: String,
        mimeType: String,
        title: String,
        fileName: String,
    ) {
        MyLog.dd("filepath[$filepath], mimeType[$mimeType], title[$title], fileName[$fileName]")
        val file = File(filepath)
        val isVideo = mimeType.startsWith("video")
        val values = makeValues(mimeType, fileName, title)
        @Suppress("DEPRECATION")
        values.put(MediaStore.MediaColumns.DATA, file.path)
        values.put(MediaStore.MediaColumns.SIZE, file.length())
        if (isVideo) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(filepath)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Only a positive duration is stored.
                if (duration != null && (duration.toIntOrNull() ?: 0) > 0) {
                    values.put(MediaStore.Video.Media.DURATION, duration)
                }
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                if (width != null && height != null) {
                    values.put(MediaStore.Video.Media.RESOLUTION, "${width}x$height")
                }
            } catch (e: RuntimeException) {
                MyLog.ee(e)
            } finally {
                retriever.release()
            }
        } else {
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0)
        }
        try {
            context.contentResolver.insert(
                if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            MyLog.dd("ギャラリー登録完了[$values]")
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
        } catch (e: SQLiteException) {
            MyLog.e(e)
        }
    }
}
