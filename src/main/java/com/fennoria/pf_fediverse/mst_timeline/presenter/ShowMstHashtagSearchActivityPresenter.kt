/*
 * Opens a hashtag search for the fragment's tab account and then records the tag name as a
 * recently used hashtag; the Tag overload passes the tag's name and URL to the string overload.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.pf_core.PagerFragmentImpl
import mastodon4j.api.entity.Tag

class ShowMstHashtagSearchActivityPresenter(val f: PagerFragmentImpl) {
    private val logger = f.logger

    fun showHashtagSearchActivity(tag: Tag) {
        showHashtagSearchActivity(tag.name, tag.url)
    }

    fun showHashtagSearchActivity(name: String, url: String?) {
        f.logger.dd { name }
        // Throws if fennoRiaActivity is null, and then the hashtag is not recorded.
        LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN).showSearch("#$name", url)
        // Stores the bare name, without the '#' that was added for the search query.
        RecentHashtagsRepository(logger).add(name)  // 最近使ったハッシュタグとして記憶する
    }
}
