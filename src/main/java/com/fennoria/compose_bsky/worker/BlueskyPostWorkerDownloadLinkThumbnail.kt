/*
 * Downloads the image at url with the app's main OkHttp client and writes it to an internal data
 * file named from now. It returns an AttachedMedia for that filename. If the copy fails, the
 * partial file is deleted and IOException is thrown, so the caller gets either a saved file or an
 * exception.
 */
package com.fennoria.compose_bsky.worker

import com.fennoria.compose.model.AttachedMedia
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.IOUtil
import jp.quasatro.util.StorageUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import Sb.B_2.a_2 as RequestBuilder

class BlueskyPostWorkerDownloadLinkThumbnail(
    private val now: Long,
    private val worker: BlueskyPostWorker,
    private val url: String,
) {
    operator fun invoke(): AttachedMedia {
        // Example: now = 12345 gives 12345_0.jpg. Reusing the same now truncates and overwrites
        // the earlier file.
        val filename = "${now}_0.jpg"
        worker.logger.dd("Download start: filename=$filename")
        val client = worker.context.asMainOkHttpClientProvider().provideOkHttpClient
        val request = RequestBuilder().r(url).b()
        val body = client.b(request).h().a()
        // 取得したファイルを保存
        val file = File(StorageUtil.makeInternalDataFileFullPath(filename))
        val ios = FileOutputStream(file)
        val result = IOUtil.copyFile(body!!.a(), ios)
        // 結果ログ
        if (result) {
            worker.logger.dd("downloaded. path=" + file.absolutePath + ", url=" + url)
        } else {
            file.delete()
            throw IOException("download failed. url=$url")
        }
        // Built from the filename alone, and only once the copy has succeeded.
        return AttachedMedia(filename)
    }
}
