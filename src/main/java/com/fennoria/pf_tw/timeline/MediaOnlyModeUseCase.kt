package com.fennoria.pf_tw.timeline

import com.fennoria.core.FennoRiaInterface
import com.fennoria.pf_api.LegacyTimelineFragmentInterface

/**
 * Toggles the media-only mode of the page the main screen shows now, as the bottom toolbar's
 * image-only button does. A page that is no RecyclerView timeline is left as it is.
 */
class MediaOnlyModeUseCase(private val activity: FennoRiaInterface) {

    fun toggle() {
        val fragment = activity.getCurrentFragmentAs(LegacyTimelineFragmentInterface::class.java) ?: return
        fragment.viewModel.toggleMediaOnlyMode()
    }
}
