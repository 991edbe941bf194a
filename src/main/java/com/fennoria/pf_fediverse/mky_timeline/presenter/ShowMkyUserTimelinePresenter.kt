/*
 * Opens a Misskey user's timeline through LaunchMkyMainActivityPresenter for the current tab
 * account. The normal variant first caches the user object. The media-only variant passes only the
 * id and screen name.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mky_timeline.ScreenNameMkyUserWIN

class ShowMkyUserTimelinePresenter(
    private val f: PagerFragmentImpl,
) {
    /**
     * When snu.user is present, it is stored in the shared user cache under its id before
     * launching. When it is null, nothing is cached.
     */
    fun showUserTimeline(snu: ScreenNameMkyUserWIN, withReplies: Boolean) {
        // ユーザーキャッシュ
        snu.user?.let { whoAmI ->
            FediverseDBCache.sMkyUserCacheByUserId.put(whoAmI.id, whoAmI)
        }

        // This throws if the fragment is not attached to a FennoRia activity.
        val fennoRiaActivity: FennoRiaInterface = f.fennoRiaActivity!!
        val tabAccountIdWIN: AccountIdWIN = f.tabAccountIdWIN
        LaunchMkyMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showUserTimeline(snu.userId, snu.screenNameWIN, withReplies)
    }

    fun showUserTimelineMediaOnly(snu: ScreenNameMkyUserWIN) {
        // Unlike showUserTimeline, nothing is cached here. The `!!` throws in the same way when no
        // FennoRia activity is attached.
        val fennoRiaActivity: FennoRiaInterface = f.fennoRiaActivity!!
        val tabAccountIdWIN: AccountIdWIN = f.tabAccountIdWIN
        LaunchMkyMainActivityPresenter(fennoRiaActivity, tabAccountIdWIN).showMediaUserTimeline(snu.userId, snu.screenNameWIN)
    }
}
