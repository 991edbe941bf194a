package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.RecentHashtags
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl

class ShowMkyHashtagSearchActivityPresenter(val f: PagerFragmentImpl) {
    /**
     * Searches for "#tag" under this tab's account and stores the bare tag, without '#', in the
     * recent hashtags. This throws if fennoRiaActivity is null.
     */
    fun showHashtagSearchActivity(tag: String, coloredTag: String?) {
        f.logger.dd(tag)
        LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showSearch("#$tag", coloredTag)
        RecentHashtags.add(tag)
    }
}
