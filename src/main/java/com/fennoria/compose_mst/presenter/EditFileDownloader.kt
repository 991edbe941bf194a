/*
 * Downloads the files at a list of URLs into the app's internal files directory and hands their
 * content URIs to FileAttachDelegate for loading as media. It also passes on the descriptions that
 * belong to the files that actually downloaded. downloadAndAttachFiles drives the flow: it shows a
 * progress dialog, calls downloadFiles, loads the media and sets descriptions, and in its finally
 * block closes the dialog and deletes the recorded temp files. downloadFiles fills tempFiles and
 * downloadedIndices, and downloadAndAttachFiles reads both afterwards.
 */
package com.fennoria.compose_mst.presenter

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.fennoria.compose.usecase.FileAttachDelegate
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

class EditFileDownloader(
    private val context: Context,
    private val mFileAttachDelegate: FileAttachDelegate,
    private val logger: MyLogger,
) {
    /**
     * Holds every file created during downloads, including ones whose copy failed, so that
     * deleteDownloadedFiles can remove them.
     */
    private val tempFiles = mutableListOf<File>()

    // Indices into the URL list whose files were downloaded, in the order of the returned uris.
    private val downloadedIndices = mutableListOf<Int>()

    private fun deleteDownloadedFiles() {
        tempFiles.forEach {
            it.delete()
        }
    }

    /**
     * Returns null only when the internal files directory is unavailable. Otherwise it returns the
     * URIs of the files that copied successfully, which may be an empty list. A failed HTTP
     * response or a failed copy skips that URL and the loop goes on, but an exception from execute
     * propagates.
     */
    private suspend fun downloadFiles(urls: List<String>, progressDialogSupport: ProgressDialogSupport): List<Uri>? {
        val tmpDown =
            StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context) ?: return null

        // One prefix per batch plus the index keeps names distinct within a batch, so the file at
        // index 2 of a URL ending in .jpg becomes "<prefix>_2.jpg".
        val downloadFilePrefix = System.currentTimeMillis()
        downloadedIndices.clear()

        val uriList = mutableListOf<Uri>()
        // Network and file I/O run off the main thread, and the dialog update switches back to
        // Main for each file.
        withContext(Dispatchers.Default) {
            urls.forEachIndexed { index, urlStr ->
                val ext = MimeTypeMap.getFileExtensionFromUrl(urlStr)
                val filename = "${downloadFilePrefix}_$index.$ext"

                logger.dd("Download start: ${index + 1}/${urls.size}, filename=$filename")
                withContext(Dispatchers.Main) {
                    progressDialogSupport.showOrSetMessage(
                        context, "Downloading files...(${index + 1}/${urls.size})")
                }
                val request = Request.Builder()
                    .url(urlStr)
                    .build()
                val call = context.asMainOkHttpClientProvider().getProvideOkHttpClient().newCall(request)
                val response = call.execute()
                if (!response.isSuccessful) {
                    logger.dd("Download skipped: code=${response.code}, url=$urlStr")
                    response.close()
                    // The index is not recorded, so the description for this URL is dropped later.
                    return@forEachIndexed
                }
                val responseBody = response.body
                val f = File(tmpDown, filename)
                // The file is recorded before the copy, so partial files are deleted too.
                tempFiles += f
                FileOutputStream(f).let { o ->
                    @Suppress("BlockingMethodInNonBlockingContext")
                    if (IOUtil.copyFile(responseBody!!.byteStream(), o)) {
                        val path = f.absolutePath
                        val uri = SharedUtil.getUriForFileProvider(context, path).also {
                            logger.dd("downloaded. path=$f, url=$urlStr, uri=$it")
                        }
                        uriList += uri
                        // The index is added only after a successful copy, which keeps
                        // downloadedIndices aligned position by position with uriList.
                        downloadedIndices += index
                    }
                }
            }
        }
        return uriList
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun downloadAndAttachFiles(urls: List<String>, descriptions: List<String>?) {
        val progressDialogSupport = ProgressDialogSupport()
        try {
            progressDialogSupport.showOrSetMessage(context, "Downloading files...")

            val uriList = downloadFiles(urls, progressDialogSupport)
            if (uriList != null) {
                logger.dd("start load media files: uris=${uriList.size}")
                val result = mFileAttachDelegate.loadMediaFromUri(uriList.toTypedArray(), progressDialogSupport)
                if (!result) {
                    Toast.makeText(context, "download failed", Toast.LENGTH_SHORT).show()
                }
                // Runs even when loading failed. With 3 URLs where index 1 failed,
                // downloadedIndices is [0,2] and descriptions [a,b,c] become [a,c]. getOrNull
                // drops indices beyond the descriptions list.
                descriptions?.let {
                    mFileAttachDelegate.setDescriptions(
                        downloadedIndices.mapNotNull { i -> it.getOrNull(i) }.toTypedArray())
                }
                logger.dd("end load media files")
            }
        } finally {
            progressDialogSupport.close()
            // The files are deleted only after loadMediaFromUri has returned.
            deleteDownloadedFiles()
        }
    }
}
