/*
 * Opens a search for a hashtag in the main activity, scoped to the fragment's tab account, and
 * then records the tag in the recent hashtags list.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.pf_core.PagerFragmentImpl

class ShowMkyHashtagSearchActivityPresenter(val f: PagerFragmentImpl) {
    private val logger = f.logger

    /**
     * The tag is expected without its leading "#", which is added here for the search query;
     * searchTimelineSelect is passed through as is and may be null.
     */
    fun showHashtagSearchActivity(
        tag: String,
        searchTimelineSelect: String?,
    ) {
        logger.dd { tag }
        f
            .fennoRiaActivity!!.let { pactivity ->
                LaunchMkyMainActivityPresenter(
                    pactivity,
                    f.tabAccountIdWIN,
                ).showSearch("#$tag", searchTimelineSelect)
            }
        // Runs after the launch, so if the activity is null the assertion throws first and the tag
        // is not recorded.
        RecentHashtagsRepository(logger).add(tag)
    }
}
