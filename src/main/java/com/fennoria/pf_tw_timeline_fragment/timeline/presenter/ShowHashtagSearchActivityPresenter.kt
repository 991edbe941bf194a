/*
 * Opens a search for a hashtag and records it as recently used. The '#' is added here, so callers
 * pass the bare tag; the search launches before the tag is recorded.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.domain.RecentHashtags
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import jp.quasatro.util.MyLog

class ShowHashtagSearchActivityPresenter(val f: PagerFragmentImpl) {
    fun showHashtagSearchActivity(hashtag: String) {
        MyLog.dd(hashtag)

        // 検索画面表示
        LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId)
            .showSearch("#$hashtag", null)

        // 最近利用したハッシュタグに登録
        RecentHashtags.add(hashtag)
    }
}
