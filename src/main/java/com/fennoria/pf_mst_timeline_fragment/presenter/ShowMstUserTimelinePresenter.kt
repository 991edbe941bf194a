package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.db_api.DBCache
import com.fennoria.pf_mst_timeline_fragment.ScreenNameMstUserWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl

class ShowMstUserTimelinePresenter(private val f: PagerFragmentImpl) {

    /**
     * showProfile is passed through unchanged to the launched user timeline.
     */
    fun showUserTimeline(snu: ScreenNameMstUserWIN, showProfile: Boolean) {
        val beforeAccount = snu.user?.let {
            DBCache.sMstUserCacheByUserId.f(it.id, it)
        }
        // fennoRiaActivity!! throws if the fragment is not attached to a FennoRia activity.
        LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showUserTimeline(snu.userId, snu.screenNameWIN, showProfile)
    }

    /**
     * Has the same activity requirement, but opens the media-only user timeline.
     */
    fun showUserTimelineMediaOnly(snu: ScreenNameMstUserWIN) {
        LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showMediaUserTimeline(snu.userId, snu.screenNameWIN)
    }
}
