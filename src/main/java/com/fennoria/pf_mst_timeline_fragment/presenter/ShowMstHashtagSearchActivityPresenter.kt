/*
 * Opens a hashtag search in the main activity for the fragment's tab account, then records the tag
 * name in RecentHashtags.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain.RecentHashtags
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl

import mastodon4j.api.entity.Tag

class ShowMstHashtagSearchActivityPresenter(val f: PagerFragmentImpl) {
    fun showHashtagSearchActivity(name: String, url: String?) {
        f.logger.dd(name)
        // The query gets a leading '#', so name "kotlin" searches "#kotlin"; a null activity makes
        // this throw before recording.
        LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showSearch("#${name}", url)
        RecentHashtags.add(name)
    }

    fun showHashtagSearchActivity(tag: Tag) {
        showHashtagSearchActivity(tag.name, tag.url)
    }
}
