/*
 * When invoked, finds the status's first media attachment whose URL equals the given URL. It
 * starts a video download of that attachment when its type is video; otherwise it starts an image
 * download of the given URL.
 */
package com.fennoria.pf_mst_timeline_fragment

import com.fennoria.shared_core.util.MediaDownloadWorker
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status

internal class SaveImageOrVideoDownload(
    private val status: Status,
    private val fragment: MstTimelineFragment,
    private val imageUrl: String
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        val media = status.mediaAttachments.firstOrNull { it.url == imageUrl }
        // When no attachment matches, media is null, so the type check fails and the image branch
        // runs.
        if (media?.type == MediaAttachment.Type.Video.value) {
            MediaDownloadWorker.startVideoDownload(
                fragment.requireActivity(),
                fragment.logger,
                media?.url,
                null
            )
        } else {
            // 画像なのでそのまま保存
            MediaDownloadWorker.startImageDownload(fragment.requireActivity(), fragment.logger, imageUrl)
        }
    }
}
