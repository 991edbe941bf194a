/*
 * Opens another user's screens from a pager fragment by passing the user id and screen name to
 * LaunchMstMainActivityPresenter. The activity is built from the fragment's activity and the tab's
 * account. Both methods dereference fennoRiaActivity with !!, so they throw if the fragment has no
 * activity.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.ScreenNameMstUserWIN

/**
 * ユーザーのタイムラインを表示
 */
class ShowMstUserTimelinePresenter(private val f: PagerFragmentImpl) {
    // ユーザのタイムライン表示
    fun showUserTimeline(snu: ScreenNameMstUserWIN, withCheck: Boolean) {
        // When the wrapper carries a full Account, it goes into the shared user cache under its id
        // before the launch. Without an Account, only userId and screenNameWIN travel on.
        val user = snu.user
        if (user != null) {
            // ユーザキャッシュ登録
            FediverseDBCache.sMstUserCacheByUserId.put(user.id, user)
        }

        // ユーザ詳細画面起動
        LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showUserTimeline(snu.userId, snu.screenNameWIN, withCheck)
    }

    // メディアタイムライン表示
    fun showUserTimelineMediaOnly(snu: ScreenNameMstUserWIN) {
        // メディア画面画面起動
        LaunchMstMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
            .showMediaUserTimeline(snu.userId, snu.screenNameWIN)
    }
}
