package com.fennoria.pf_tw.profile.presenter

import com.fennoria.domain.ScreenName
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.pf_tw.timeline.presenter.TwFollowUnfollowPresenter

class FollowUnfollowPresenterForProfileFragment(
    private val f: TwProfileFragment
) {
    fun showFollowOrUnfollowConfirmDialog() {
        val currentValueIsFollowing = f.viewModel.user.value?.following == false
        val f = f
        TwFollowUnfollowPresenter(f).apply {
            // Reload only when the acting account is this tab's account; actions by other accounts
            // leave the profile as it is.
            setOnSuccessLogic { accountId, _ ->
                if (accountId == f.tabAccountId) {
                    f.viewModel.reload()
                }
            }
        }.showFollowOrUnfollowConfirmDialog(
            currentValueIsFollowing,
            ScreenName(f.user!!.screenName),
            false
        )
    }
}
