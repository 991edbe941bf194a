/*
 * Saves the media behind an image URL: it reads complemented media cached for the entity, asks the
 * fragment's dispatcher for a renderable video matching the URL, and starts either a video or an
 * image download.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import com.fennoria.core.AppCache
import com.fennoria.shared_core.util.MediaDownloadWorker
import com.fennoria.shared_core.util.getId
import twitter4j.EntitySupport

@Suppress("ClassName")
private class SaveImageOrVideoAction(private val entitySupport: EntitySupport, private val fragment: TimelineFragment, private val imageUrl: String) : () -> Unit {
    override fun invoke() {
        val complementedMedias = AppCache.getComplementedMedias(entitySupport.getId())
        val renderVideoEntity = fragment.mediaUrlDispatcher.getRenderVideoEntity(imageUrl, entitySupport.mediaEntities, complementedMedias)
        // When the dispatcher finds a video for this URL, the video is downloaded in place of the
        // still image; requireActivity throws if the fragment is detached when this runs.
        if (renderVideoEntity != null) {
            MediaDownloadWorker.startVideoDownload(fragment.requireActivity(), fragment.logger, renderVideoEntity)
        } else {
            MediaDownloadWorker.startImageDownload(fragment.requireActivity(), fragment.logger, imageUrl)
        }
    }
}
