/*
 * Prepares a downloaded link thumbnail for a Bluesky post. The JPEG is shrunk in place when
 * needed, uploaded through worker.uploadImage, and the returned blob is appended to the blobs list
 * passed in. The Boolean result is the ArrayList.add return value, which is true for an ArrayList.
 */
package com.fennoria.publish_bsky.worker

import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.publish_common.util.ComposeImageShrinker
import com.fennoria.core_bsky.BlueskyClient
import work.socialhub.kbsky.model.share.Blob

class BlueskyPostWorkerDownloadAndUploadLinkThumbnail(
    private val worker: BlueskyPostWorker,
    private val downloadedFile: AttachedMedia,
    private val blobs: ArrayList<Blob>,
) {
    suspend operator fun invoke(client: BlueskyClient): Boolean {
        // アップロード前にサイズ制限 (1MB未満) を超えているかチェックし、リサイズ
        val shrinker = ComposeImageShrinker(worker.logger)
        val shrinkTargetFullPath = downloadedFile.fullPath()
        if (!shrinker.overwriteShrunkImageIfJpegImage(
                worker.context,
                shrinkTargetFullPath,
                4000,
                100,
                1_000_000,
                true,
            )
        ) {
            // リサイズできなかった場合もログだけ残してアップロードを続ける
            worker.logger.ee("cannot resize[$shrinkTargetFullPath]")
        }

        // The blobs list is changed in place, so the caller sees this blob after any blobs added
        // earlier.
        val blob = worker.uploadImage(downloadedFile, client)
        return blobs.add(blob)
    }
}
