/*
 * Opens a Misskey user's full timeline or media-only timeline through
 * LaunchMkyMainActivityPresenter, using the fragment's activity and tab account. The full-timeline
 * path first hands any attached user object to DBCache.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.db_api.DBCache
import com.fennoria.pf_mky_timeline_fragment.ScreenNameMkyUserWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl

class ShowMkyUserTimelinePresenter(private val f: PagerFragmentImpl) {
    fun showUserTimeline(snu: ScreenNameMkyUserWIN, newTab: Boolean) {
        val misskeyUser = snu.user
        if (misskeyUser != null) {
            // This runs before the launch and only when snu carries a user object; with a null
            // user, only the id and screen name reach the launcher.
            DBCache.sMkyUserCacheByUserId.f(misskeyUser.id, misskeyUser)
        }
        // fennoRiaActivity!! throws if the fragment has no activity.
        LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showUserTimeline(snu.userId, snu.screenNameWIN, newTab)
    }

    fun showUserTimelineMediaOnly(snu: ScreenNameMkyUserWIN) {
        // There is no cache step or newTab flag here; only the id and screen name are passed.
        LaunchMkyMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showMediaUserTimeline(snu.userId, snu.screenNameWIN)
    }
}
