/*
 * Holds the parent TimelineRenderer. Its render method ignores position, holder and data, and
 * always returns false.
 */
package com.fennoria.timeline_renderer_impl

import com.fennoria.db_api.listdata.ListData
import org.koin.core.component.KoinComponent

class TwTweet2Renderer internal constructor(
    private val parentRenderer: TimelineRenderer,
) : KoinComponent {

    fun render(position: Int, holder: TimelineAdapterViewHolder, data: ListData): Boolean {
        return false
    }
}
