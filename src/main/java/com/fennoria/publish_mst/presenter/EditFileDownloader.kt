/*
 * Downloads a list of remote files into the app's internal files directory, hands their content
 * URIs to the file-attach delegate, and then removes the local copies. downloadAndAttachFiles
 * drives the flow: it opens a progress dialog, calls downloadFiles, passes the resulting URIs on
 * for loading, and applies descriptions matched to the files that actually arrived. downloadFiles
 * fills downloadedIndices, which the description step reads, so descriptions must be set after the
 * download for the same URL list.
 */
package com.fennoria.publish_mst.presenter

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.fennoria.publish_common.usecase.FileAttachDelegate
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

class EditFileDownloader(
    private val context: Context,
    private val mFileAttachDelegate: FileAttachDelegate,
    private val logger: MyLogger
) {
    /**
     * Every file downloadFiles creates, including ones whose copy failed, so all of them can be
     * removed afterwards.
     */
    private val tempFiles = mutableListOf<File>()

    // Indices into the URL list whose files were downloaded, in the order of the returned uris.
    private val downloadedIndices = mutableListOf<Int>()

    /**
     * Deletes each tracked file from disk and ignores the result of each delete.
     */
    private fun deleteDownloadedFiles() {
        val it = tempFiles.iterator()
        while (it.hasNext()) {
            val tempFile = it.next()
            tempFile.delete()
        }
    }

    /**
     * Returns null when the internal files directory is unavailable; otherwise returns URIs only
     * for responses that succeeded and copied, so the list can be shorter than urls.
     */
    private suspend fun downloadFiles(
        urls: List<String>,
        progress: ProgressDialogSupport
    ): List<Uri>? {
        val appFilesDir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context)
        if (appFilesDir != null) {
            // One timestamp for the whole call, so names differ only by index, e.g. a base of 1000
            // and a third URL ending in .jpg give 1000_2.jpg.
            val imageFileNameBase = System.currentTimeMillis()
            val uris = mutableListOf<Uri>()
            // Reset on each call so the indices line up with the uris built below.
            downloadedIndices.clear()
            withContext(Dispatchers.IO) {
                for (index in urls.indices) {
                    val url = urls[index]

                    val extFromUrl = MimeTypeMap.getFileExtensionFromUrl(url)
                    val filename = "${imageFileNameBase}_$index.$extFromUrl"
                    logger.dd { "Download start: ${index + 1}/${urls.size}, filename=$filename" }
                    // The loop runs on the IO dispatcher, so the dialog update switches to the
                    // main thread.
                    withContext(Dispatchers.Main) {
                        progress.showOrSetMessage(
                            context,
                            "Downloading files...(${index + 1}/${urls.size})"
                        )
                    }
                    val request = Request.Builder().url(url).build()
                    // Blocking call, made on the IO dispatcher.
                    val doInputData = context.asMainOkHttpClientProvider().provideOkHttpClient.newCall(request).execute()
                    // A failed response is closed and skipped: no file is created and its index is
                    // not recorded.
                    if (!doInputData.isSuccessful) {
                        logger.dd { "Download skipped: code=${doInputData.code}, url=$url" }
                        doInputData.close()
                        continue
                    }

                    val file = File(appFilesDir, filename)
                    // Added before the copy, so a partly written file is also deleted even when
                    // the copy throws.
                    tempFiles.add(file)
                    val bufferedSink = file.outputStream()
                    // When the copy returns false, the file stays in tempFiles for deletion but
                    // gets no URI.
                    if (IOUtil.copyFile(doInputData.body!!.byteStream(), bufferedSink)) {
                        val uri = SharedUtil.getUriForFileProvider(context, file.absolutePath)
                        logger.dd { "downloaded. path=$file, url=$url, uri=$uri" }
                        uris.add(uri)
                        downloadedIndices.add(index)
                    }
                }
            }
            return uris
        } else {
            return null
        }
    }

    suspend fun downloadAndAttachFiles(urls: List<String>, descList: List<String>?) {
        val progress = ProgressDialogSupport()
        try {
            progress.showOrSetMessage(context, "Downloading files...")
            val uris = downloadFiles(urls, progress)
            if (uris != null) {
                logger.dd { "start load media files: uris=${uris.size}" }
                val isLoaded = mFileAttachDelegate.loadMediaFromUri(uris.toTypedArray(), progress)
                if (!isLoaded) {
                    // Descriptions are still applied below even when loading failed.
                    Toast.makeText(context, "download failed", Toast.LENGTH_SHORT).show()
                }
                if (descList != null) {
                    // E.g. with three URLs where the second was skipped, indices [0, 2] pick
                    // descList[0] and descList[2]; indices beyond descList are dropped.
                    mFileAttachDelegate.setDescriptions(downloadedIndices.mapNotNull { descList.getOrNull(it) }.toTypedArray())
                }
                logger.dd { "end load media files" }
            }
        } finally {
            // Runs even when downloading or loading throws, so the dialog closes and the files are
            // deleted.
            progress.close()
            deleteDownloadedFiles()
        }
    }
}
