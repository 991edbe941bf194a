package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
import android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE
import android.media.MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.text.format.Formatter
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.common.R as CommonR
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URI
import java.util.Date

object MediaPropertyPresenter {

    /**
     * Appends one "key: value" line and skips null, so an absent field leaves no empty row. Date
     * values go through TPDateTimeUtil.formatDateTimeText and everything else through toString;
     * for example, width 640 gives "width: 640".
     */
    private fun appendTextIfNonNull(sb: StringBuilder, context: Context, key: String, value: Any?) {
        if (value == null) {
            return
        }
        if (value is Date) {
            sb.append(key + ": " + TPDateTimeUtil.formatDateTimeText(context, value) + "\n")
        } else {
            sb.append(key + ": " + value + "\n")
        }
    }

    private fun isHttpOrHttps(uri: String): Boolean {
        return uri.startsWith("http:") || uri.startsWith("https:")
    }

    /**
     * Decodes only when width or height is still null, then overwrites mimeType, width and height
     * from BitmapFactory's out fields. The decode consumes the stream, so a second call on the
     * same info must find both sizes already set.
     */
    private fun loadSizeFromBitmapInfo(contentInfo: GalleryUtil.ContentInfo, inputStream: InputStream) {
        val needShowSize = contentInfo.width == null || contentInfo.height == null
        if (needShowSize) {
            val options = BitmapFactory.Options()
            BitmapFactory.decodeStream(inputStream, null, options)
            contentInfo.mimeType = options.outMimeType
            contentInfo.width = options.outWidth
            contentInfo.height = options.outHeight
        }
    }

    private fun showImagePropertyIn(context: Context, uriString: String, inputStream: InputStream, contentInfo: GalleryUtil.ContentInfo) {
        loadSizeFromBitmapInfo(contentInfo, inputStream)
        val dialogBuilder = MyAlertDialog.Builder(context)
        val displayName = contentInfo.displayName ?: Uri.parse(uriString).lastPathSegment ?: ""
        dialogBuilder.setTitle(displayName)
        val sb = StringBuilder()
        if (isHttpOrHttps(uriString)) {
            sb.append(uriString + "\n\n")
        }
        appendTextIfNonNull(sb, context, "title", contentInfo.title)
        appendTextIfNonNull(sb, context, "MimeType", contentInfo.mimeType)
        appendTextIfNonNull(sb, context, "width", contentInfo.width)
        appendTextIfNonNull(sb, context, "height", contentInfo.height)
        contentInfo.size?.let {
            appendTextIfNonNull(sb, context, "size", Formatter.formatFileSize(context, it))
        }
        appendTextIfNonNull(sb, context, "date modified", contentInfo.dateModified)
        appendTextIfNonNull(sb, context, "date added", contentInfo.dateAdded)
        appendTextIfNonNull(sb, context, "date taken", contentInfo.dateTaken)
        dialogBuilder.setMessage(sb)
        dialogBuilder.setPositiveButton(CommonR.string.common_ok, null)
        dialogBuilder.show()
    }

    /**
     * Network I/O and the decode of the http stream move to Dispatchers.IO, while the dialog and
     * Toast calls run in the caller's coroutine context, so the caller must be on the main thread.
     */
    suspend fun showImageProperty(context: FragmentActivity, uriString: String?) {
        if (uriString == null) {
            return
        }
        MyLog.dd("URL[$uriString]")
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient
        try {
            if (uriString.startsWith("file:///")) {
                val file = File(URI(uriString))
                file.inputStream().use {
                    val contentInfo = GalleryUtil.ContentInfo()
                    // Only the size is known here, and width and height stay null, so
                    // showImagePropertyIn decodes the stream.
                    contentInfo.size = file.length()
                    return showImagePropertyIn(context, uriString, it, contentInfo)
                }
            } else if (isHttpOrHttps(uriString)) {
                // http, https
                val response = withContext(Dispatchers.IO) {
                    OkHttp3Util.getUrlResponseWithRedirect(client, uriString)
                }
                // A null response from OkHttp3Util is only logged, and no Toast is shown.
                if (response == null) {
                    MyLog.ee("response is null")
                    return
                }
                response.use {
                    // A missing content-length header yields 0, so the dialog shows a zero size. A
                    // non-numeric header throws NumberFormatException, which ends in the catch
                    // below.
                    val contentLength = response.header("content-length")?.toLong() ?: 0
                    val inputStream = response.body!!.byteStream()
                    val contentInfo = GalleryUtil.ContentInfo()
                    contentInfo.size = contentLength
                    // The decode runs here, off the main thread, and sets width and height, so the
                    // call inside showImagePropertyIn skips the decode and the stream is read only
                    // once.
                    withContext(Dispatchers.IO) {
                        loadSizeFromBitmapInfo(contentInfo, inputStream)
                    }
                    return showImagePropertyIn(context, uriString, inputStream, contentInfo)
                }
            } else {
                // content://
                val contentResolver = context.contentResolver
                val uri = Uri.parse(uriString)
                // If the queried info already has both width and height, the stream is not
                // decoded.
                val contentInfo = GalleryUtil.queryContentInfo(contentResolver, uri)
                // A null stream makes !! throw, and the Throwable catch below handles it.
                contentResolver.openInputStream(uri)!!.use { inputStream ->
                    return showImagePropertyIn(context, uriString, inputStream, contentInfo)
                }
            }
        } catch (e: Throwable) {
            MyLog.ee(e)
            // Only exceptions that carry a message show a Toast; the others are only logged.
            if (e.message != null) {
                Toast.makeText(context, e.message ?: "", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs the whole retrieval on the calling thread. setDataSource on a remote URI does its I/O
     * there before any dialog appears.
     */
    fun showMovieProperty(context: Context, movieUriString: String?) {
        val dialogBuilder = MyAlertDialog.Builder(context)
        if (movieUriString == null) {
            return
        }
        MyLog.dd("URL[$movieUriString]")
        val retriever = MediaMetadataRetriever()
        val file: File?
        try {
            if (movieUriString.startsWith("file:///")) {
                file = File(URI(movieUriString))
                retriever.setDataSource(file.absolutePath)
            } else {
                file = null
                retriever.setDataSource(movieUriString, emptyMap())
            }
        } catch (e: RuntimeException) {
            MyLog.ee(e)
            Toast.makeText(context, "Cannot get data from $movieUriString", Toast.LENGTH_LONG).show()
            retriever.release()
            return
        }

        dialogBuilder.setTitle("Movie Property")
        val sb = StringBuilder()
        // The first line is the file name for local files and the whole URI string otherwise, and
        // a size line is added only for local files.
        if (file != null) {
            sb.append(file.name + "\n")
        } else {
            sb.append("$movieUriString\n")
        }
        if (file != null) {
            sb.append("size: ${Formatter.formatFileSize(context, file.length())}\n")
        }
        sb.append("MimeType: ${retriever.extractMetadata(METADATA_KEY_MIMETYPE)}\n")
        sb.append("bitrate: ${StringUtil.formatBitrate(retriever.extractMetadata(METADATA_KEY_BITRATE))}\n")
        sb.append("width: ${retriever.extractMetadata(METADATA_KEY_VIDEO_WIDTH)}\n")
        sb.append("height: ${retriever.extractMetadata(METADATA_KEY_VIDEO_HEIGHT)}\n")
        // The duration is a millisecond string. "0" is shown as unknown, and a null value leaves
        // the line out.
        retriever.extractMetadata(METADATA_KEY_DURATION)?.let { duration ->
            if (duration == "0") {
                sb.append("duration: unknown\n")
            } else {
                sb.append("duration: $duration ms\n")
            }
        }
        // A date that TPDateTimeUtil cannot format is logged and left out, and the other fields
        // are still listed.
        retriever.extractMetadata(METADATA_KEY_DATE)?.let {
            MyLog.dd("date:$it")
            try {
                val jstDateTimeString = TPDateTimeUtil.formatMoviePropertyDate(it)
                sb.append("date: $jstDateTimeString\n")
            } catch (e: Exception) {
                MyLog.e(e)
            }
        }
        retriever.extractMetadata(METADATA_KEY_TITLE)?.let {
            sb.append("title: $it\n")
        }
        // Plain let, not ?.let, so the line is always written, with a null value shown as "no".
        retriever.extractMetadata(METADATA_KEY_HAS_AUDIO).let {
            sb.append("audio: ${it ?: "no"}\n")
        }
        // The video and track lines are always written, showing the extracted value as is, with no
        // substitute for a missing one.
        retriever.extractMetadata(METADATA_KEY_HAS_VIDEO).let {
            sb.append("video: $it\n")
        }
        retriever.extractMetadata(METADATA_KEY_NUM_TRACKS).let {
            sb.append("tracks: $it\n")
        }

        // Every value is already copied into sb, so the retriever can be released before the
        // dialog is shown.
        retriever.release()

        dialogBuilder.setMessage(sb.toString())
        dialogBuilder.setPositiveButton(CommonR.string.common_ok, null)
        dialogBuilder.show()

    }
}
