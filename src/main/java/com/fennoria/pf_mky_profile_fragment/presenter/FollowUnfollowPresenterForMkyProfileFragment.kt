/*
 * Opens the follow or unfollow confirmation for the profile's user, picking the action from the
 * cached relation, and returns without a dialog if no relation is loaded yet. On success it
 * updates the shown user, waits five seconds, then reloads the relation through the API.
 */
package com.fennoria.pf_mky_profile_fragment.presenter

import com.fennoria.pf_mky_profile_fragment.MkyProfileFragment
import com.fennoria.pf_mky_profile_fragment.usecase.MkyRelationshipLoader
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyFollowUnfollowPresenter
import kotlinx.coroutines.delay

class FollowUnfollowPresenterForMkyProfileFragment(private val f: MkyProfileFragment) {
    fun showFollowOrUnfollowConfirmDialog() {
        val relation = f.viewModel.relation.value ?: return
        val alreadyFollowing = relation.following
        MkyFollowUnfollowPresenter(f).apply {
            setOnSuccessLogic { accountIdWIN, u ->
                if (accountIdWIN != f.tabAccountIdWIN) return@setOnSuccessLogic
                f.viewModel.user.value = u
                delay(5000L)
                val loader = MkyRelationshipLoader(f, u.id)
                val newRelation = loader.loadRelationshipViaAPI()
                if (newRelation != null) {
                    // postValue keeps the update valid from any thread, and a null reload keeps
                    // the old relation.
                    f.viewModel.relation.postValue(newRelation)
                }
            }
            // Passing true requests a follow, so a user not followed yet gets the follow dialog.
            showFollowOrUnfollowConfirmDialog(!alreadyFollowing, f.targetScreenNameWIN!!, f.targetUserId, false)
        }
    }
}
