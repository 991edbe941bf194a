/*
 * Starts a hashtag search in the main activity for the tab's account, querying "#" plus the tag,
 * then records the bare tag in the recent hashtags. fennoRiaActivity must be non-null, or the !!
 * throws before anything is recorded.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.core.repository.RecentHashtagsRepository
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.pf_core.PagerFragmentImpl
import jp.quasatro.util.MyLog

class ShowHashtagSearchActivityPresenter(
    val f: PagerFragmentImpl,
) {
    private val logger = f.logger

    fun showHashtagSearchActivity(hashtag: String) {
        MyLog.dd(hashtag)
        LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showSearch("#$hashtag", null)

        // ハッシュタグ履歴に追加
        logger.let { RecentHashtagsRepository(it).add(hashtag) }
    }
}
