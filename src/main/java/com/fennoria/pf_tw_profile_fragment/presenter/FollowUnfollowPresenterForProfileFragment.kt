/*
 * Shows a follow or unfollow confirm dialog for the profile in a TwProfileFragment, then updates
 * the fragment's view model with the returned user and a reloaded relationship.
 */
package com.fennoria.pf_tw_profile_fragment.presenter

import com.fennoria.domain.ScreenName
import com.fennoria.pf_tw_profile_fragment.TwProfileFragment
import com.fennoria.pf_tw_profile_fragment.usecase.RelationshipLoader
import com.fennoria.pf_tw_timeline_fragment.timeline.presenter.TwFollowUnfollowPresenter

class FollowUnfollowPresenterForProfileFragment(private val f: TwProfileFragment) {
    fun showFollowOrUnfollowConfirmDialog() {
        // No dialog is shown until a relationship has been loaded.
        val relationship = f.viewModel.relationship.value ?: return
        // If the user is already followed, the dialog offers unfollow; otherwise it offers follow.
        val follow = !relationship.isSourceFollowingTarget
        TwFollowUnfollowPresenter(f).apply {
            setOnSuccessLogic { accountId, user ->
                // Only refresh when the action was done with this tab's account
                if (accountId != f.tabAccountId) return@setOnSuccessLogic
                f.viewModel.user.value = user
                val relationshipLoader = RelationshipLoader(f, user.id)
                // A null result from the API load leaves the old relationship in place.
                relationshipLoader.loadRelationshipViaAPI()?.let {
                    f.viewModel.relationship.postValue(it)
                }
            }
        }.showFollowOrUnfollowConfirmDialog(follow, ScreenName(f.user!!.screenName), false)
    }
}
