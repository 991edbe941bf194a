/*
 * Downloads a media URL into the user's chosen save directory and returns a localized message
 * saying whether the save worked. The public entry point picks one of two save paths. On API 29
 * and later with a plain filesystem directory, it inserts a pending MediaStore item and writes
 * through that item's file descriptor. Otherwise it opens a stream on either a SAF document or a
 * java.io.File, and for a File it then updates the gallery. Both paths share one streaming step:
 * .m3u8 URLs go to an injected HLS downloader, and any other URL has its OkHttp response body
 * copied, with progress reported through the caller's callback.
 */
package com.fennoria.shared_core.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.fennoria.public_resource.R
import com.fennoria.shared_api.HlsVideoDownloaderProvider
import com.fennoria.shared_core.MediaSaveDirectory
import com.fennoria.shared_core.TPImageConfig
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.StorageUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Date

/**
 * Holds no state beyond the context and logger, so one instance can serve repeated downloads; it
 * implements KoinComponent only so the HLS downloader can be injected lazily.
 */
class MediaDownloadDelegate(
    private val context: Context,
    private val logger: MyLogger,
) : KoinComponent {

    /**
     * The result is always a user-facing string, either the saved message with the file name or
     * the cannot-save message, so callers show it rather than catch errors from the two save
     * paths.
     */
    suspend fun downloadAndSaveTo(
        urlString: String,
        mimeType: String,
        fileNameDisplayNameWithoutExtension: String,
        fileNameExt: String,
        onProgress: (downloadedLength: Long, totalLength: Long) -> Unit,
    ): String {
        logger.dd { "start: url[$urlString], mimeType[$mimeType]" +
                ", displayName[$fileNameDisplayNameWithoutExtension], filenameExt[$fileNameExt]" }

        val mediaSaveDirectory = TPImageConfig.getImageSaveDirectory()
        logger.dd { "mediaSaveDirectory: $mediaSaveDirectory" }

        // The SAF check comes before the API level matters: a SAF tree on API 29 or later still
        // takes the stream-based path, because MediaStore insertion only handles the fixed
        // relative paths chosen below.
        return if (Build.VERSION.SDK_INT >= 29 && !mediaSaveDirectory.isSAFUri) {
            // 29以降ではMediaStore経由で保存
            downloadAndSaveToAfterAndroid10(
                mediaSaveDirectory,
                urlString,
                mimeType,
                fileNameDisplayNameWithoutExtension,
                fileNameExt,
                onProgress
            )
        } else {
            // 28以前はダウンロードしてからギャラリーを更新する
            // SAF経由で画像を指定した場合も、java.io.FileでファイルシステムにDirectly accessできないのでこの方法で保存する
            downloadAndSaveToUntilAndroid9OrSAF(
                mediaSaveDirectory,
                urlString,
                mimeType,
                fileNameDisplayNameWithoutExtension,
                fileNameExt,
                onProgress
            )
        }
    }

    /**
     * ダウンロードして保存する
     */
    private suspend fun downloadAndSaveToAfterAndroid10(
        mediaSaveDirectory: MediaSaveDirectory,
        urlString: String,
        mimeType: String,
        filenameWithoutExt: String,
        filenameExtension: String,
        onProgress: (Long, Long) -> Unit,
    ): String {
        val startMSec = System.currentTimeMillis()

        logger.dd { "start" }

        // For example, "20240101-120000" and "jpg" give "20240101-120000.jpg", used both as the
        // MediaStore display name and in the log.
        val displayName = "$filenameWithoutExt.$filenameExtension"

        return try {
            val resolver = context.contentResolver

            val contentValues = GalleryUtil.makeValues(mimeType, displayName, displayName)

            // 保存先の相対パス
            val relativePath = when (mediaSaveDirectory.value) {
                // The directory value is compared as an exact absolute path string, so any other
                // directory, including a custom one, falls through to the DCIM subfolder.
                StorageUtil.getInternalStorageDcimFennoRiaDirectoryAsFile().absolutePath -> {
                    "DCIM/${StorageUtil.EXTERNAL_FILE_DIRNAME}"
                }
                StorageUtil.getInternalStorageDownloadDirectoryAsFile().absolutePath -> {
                    Environment.DIRECTORY_DOWNLOADS
                }
                else -> {
                    "DCIM/${StorageUtil.EXTERNAL_FILE_DIRNAME}"
                }
            }

            // ファイル種別
            val itemType = when (relativePath) {
                // A save into Downloads is always registered as a Download item, whatever its MIME
                // type; elsewhere a type such as "video/mp4" becomes Video and anything else
                // becomes Image.
                Environment.DIRECTORY_DOWNLOADS -> {
                    MediaStoreType.Download
                }
                else -> {
                    if (mimeType.contains("video")) {
                        MediaStoreType.Video
                    } else {
                        MediaStoreType.Image
                    }
                }
            }

            //noinspection InlinedApi
            when (itemType) {
                MediaStoreType.Image -> {
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                }
                MediaStoreType.Video -> {
                    contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
                }
                MediaStoreType.Download -> {
                    contentValues.put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                }
            }

            //noinspection InlinedApi
            when (itemType) {
                // Setting IS_PENDING to 1 keeps the new item hidden from other apps while its
                // bytes are still being written.
                MediaStoreType.Image -> {
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                MediaStoreType.Video -> {
                    contentValues.put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                MediaStoreType.Download -> {
                    contentValues.put(MediaStore.Downloads.IS_PENDING, 1)
                }
            }

            //noinspection InlinedApi
            val itemUri: Uri = when (itemType) {
                // If insert returns null, the !! below throws, and the generic catch turns that
                // into the cannot-save message.
                MediaStoreType.Image -> {
                    resolver.insert(
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        contentValues
                    )
                }
                MediaStoreType.Video -> {
                    resolver.insert(
                        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        contentValues
                    )
                }
                MediaStoreType.Download -> {
                    resolver.insert(
                        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        contentValues
                    )
                }
            }!!

            // Both use blocks close the stream and descriptor before pending is cleared, so the
            // item becomes visible only once its bytes are flushed.
            try {
                resolver.openFileDescriptor(itemUri, "w", null).use { pfd ->
                    FileOutputStream(pfd!!.fileDescriptor).use { output ->
                        downloadAndSaveToStream(urlString, output, onProgress)
                    }
                }
            } catch (e: Exception) {
                // 書き込みに失敗したので途中まで作成したアイテムを削除する
                resolver.delete(itemUri, null, null)
                throw e
            }

            // 書き込み完了したので pending を解除する
            contentValues.clear()
            //noinspection InlinedApi
            when (itemType) {
                MediaStoreType.Image -> {
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                MediaStoreType.Video -> {
                    contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                }
                MediaStoreType.Download -> {
                    contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
                }
            }
            // This update runs only when the download finished without throwing.
            resolver.update(itemUri, contentValues, null, null)

            logger.ddWithElapsedTime({ "loaded, [$displayName] [$urlString] [$itemUri] elapsed[{elapsed}ms]" }, startMSec)

            context.getString(R.string.browser_save_image_saved, displayName)
        } catch (e: IOException) {
            logger.ee(e)
            "${context.getString(R.string.browser_save_image_cannot_save)}\n${e.message}"
        } catch (e: Exception) {
            logger.ee(e)
            "${context.getString(R.string.browser_save_image_cannot_save)}\n${e.message}"
        }
    }

    /**
     * ダウンロードして保存する (Android9(API28)以前の実装と
     * SAF権限を使って保存する場合)
     */
    private suspend fun downloadAndSaveToUntilAndroid9OrSAF(
        mediaSaveDirectory: MediaSaveDirectory,
        urlString: String,
        mimeType: String,
        filenameWithoutExt: String,
        filenameExtension: String,
        onProgress: (Long, Long) -> Unit,
    ): String {
        val startMSec = System.currentTimeMillis()

        logger.dd { "start" }

        return try {
            val displayName = "$filenameWithoutExt.$filenameExtension"

            // 保存
            getImageSaveOutputStream(mediaSaveDirectory, mimeType, filenameWithoutExt, displayName)?.use { os ->
                downloadAndSaveToStream(urlString, os, onProgress)
            } ?: run {
                logger.ee("output stream is null")
                return context.getString(R.string.browser_save_image_cannot_save)
            }

            // A SAF document is written through its content URI, so only the plain-file case needs
            // a separate gallery update.
            if (mediaSaveDirectory.isSAFUri) {
                // ContentResolver 経由で出力しているのでギャラリーの更新は不要
                logger.dd { "ContentResolver 経由で出力しているのでギャラリーの更新は不要" }
            } else {
                // ギャラリーの更新
                val filepath = "$mediaSaveDirectory/${displayName}"
                logger.dd { "ギャラリーの更新[$filepath]" }
                GalleryUtil.updateGalleryViaContentResolverForUntilAndroid9(
                    context,
                    filepath,
                    mimeType,
                    displayName,
                    displayName
                )
            }

            logger.ddWithElapsedTime({ "loaded, [$displayName] [$urlString] elapsed[{elapsed}ms]" }, startMSec)

            context.getString(R.string.browser_save_image_saved, displayName)
        } catch (e: IOException) {
            logger.ee(e)
            "${context.getString(R.string.browser_save_image_cannot_save)}\n${e.message}"
        } catch (e: Exception) {
            logger.ee(e)
            "${context.getString(R.string.browser_save_image_cannot_save)}\n${e.message}"
        }
    }

    /**
     * Writes the whole download into os but never closes it; each caller owns the stream and
     * closes it through its own use block.
     */
    private suspend fun downloadAndSaveToStream(
        urlString: String,
        os: OutputStream,
        onProgress: (Long, Long) -> Unit
    ) {
        logger.dd { "start, url[$urlString]" }

        // Download file
        if (urlString.endsWith(".m3u8")) {
            logger.dd { "HLS video" }
            // .m3u8 の場合はHLSでダウンロードする
            val hlsVideoDownloaderProvider: HlsVideoDownloaderProvider by inject()
            hlsVideoDownloaderProvider.downloadHlsTo(context, urlString, os, onProgress)
        } else {
            // 通常ダウンロード
            val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
            // A null response counts as a connection failure and surfaces as an IOException to the
            // save path's catch.
            val response = OkHttp3Util.getUrlResponseWithRedirect(okHttpClient, urlString)
                ?: throw IOException("connection error[$urlString]")
            val stream = response.body!!.byteStream()
            // If there is no Content-Length header, the total becomes 0 for the progress callback;
            // a non-numeric header throws NumberFormatException, which the generic catch handles.
            val length = response.header("Content-Length")?.toLong() ?: 0L
            logger.dd { "url[$urlString], length[$length]" }
            stream.use { _stream ->
                IOUtil.copyFile(_stream, os, length, onProgress)
            }
        }
    }

    /**
     * A null result means nothing was written, so the caller reports cannot-save; the stream
     * returned on success must be closed by the caller.
     */
    private fun getImageSaveOutputStream(
        mediaSaveDirectory: MediaSaveDirectory,
        mimeType: String,
        fileNameDisplayNameWithoutExtension: String,
        displayName: String
    ): OutputStream? {
        return if (mediaSaveDirectory.isSAFUri) {
            val dir = mediaSaveDirectory.toPickedDir(context)
            // The SAF document is created from the name without extension plus the MIME type; a
            // null directory or a failed create both end in null.
            val file = dir?.createFile(mimeType, fileNameDisplayNameWithoutExtension)
            if (file == null) {
                logger.ee("保存権限がないので保存不可")
                return null
            }
            context.contentResolver.openOutputStream(file.uri)
        } else {
            val dir = mediaSaveDirectory.value
            // The directory is created on demand, and a failure to create it is ignored here.
            File(dir).mkdirs()
            val filepath = "$mediaSaveDirectory/$displayName"
            // An existing file is never overwritten; the save is refused instead.
            if (File(filepath).exists()) {
                logger.ee("既にファイルが存在しているので保存不可[$displayName]")
                return null
            }
            FileOutputStream(filepath)
        }
    }

    /**
     * Picks which MediaStore collection and which column constants are used for the relative path,
     * the pending flag and the insert URI.
     */
    enum class MediaStoreType {
        Image,
        Video,
        Download,
    }

    companion object {
        /**
         * Builds the file name from the Date getters, which count years from 1900 and months from
         * zero, hence the +1900 and +1; each field is zero-padded, so a zero-based month of 0
         * prints as "01" and an hour of 9 as "09".
         */
        @SuppressLint("DefaultLocale")
        fun createDisplayNameByDate(d: Date): String {
            // yyyyMMdd-HHmmss
            return String.format(
                "%4d%02d%02d-%02d%02d%02d",
                d.year + 1900, d.month + 1, d.date,
                d.hours, d.minutes, d.seconds
            )
        }
    }
}
