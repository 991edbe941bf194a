/*
 * Opens the follow or unfollow confirmation for the profile's user, and reloads the profile only
 * when the action succeeds for the fragment's own tab account.
 */
package com.fennoria.pf_tw.profile.presenter

import com.fennoria.domain.ScreenName
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.pf_tw.timeline.presenter.TwFollowUnfollowPresenter

class FollowUnfollowPresenterForProfileFragment(
    private val f: TwProfileFragment
) {
    fun showFollowOrUnfollowConfirmDialog() {
        // True only when a relationship is loaded and it says the source does not follow the
        // target; a null relationship gives false.
        val currentValueIsFollowing = f.viewModel.relationship.value?.isSourceFollowingTarget == false
        val f = f
        TwFollowUnfollowPresenter(f).apply {
            onSuccessLogic = { accountId, _ ->
                if (accountId == f.tabAccountId) {
                    f.doReload()
                }
            }
        }.showFollowOrUnfollowConfirmDialog(
            currentValueIsFollowing,
            ScreenName(f.user!!.screenName),
            false
        )
    }
}
