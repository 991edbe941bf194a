/*
 * Shows the property view for one attached media item, using its full path URI in the delegate's
 * activity.
 */
package com.fennoria.publish_common.usecase

import com.fennoria.publish_common.model.AttachedMedia
import com.fennoria.shared_core.util.MediaPropertyPresenter

suspend fun FileAttachDelegate.showMediaProperty(attachedMedia: AttachedMedia) {
    MediaPropertyPresenter.showImageProperty(mActivity, attachedMedia.fullPathUri())
}
