/*
 * Asks the user to confirm following or unfollowing the profile's user, choosing which from the
 * relationship cached in the view model. On success for this tab's account, it stores the returned
 * user and loads the relationship again through the API.
 */
package com.fennoria.pf_mst_profile_fragment.presenter

import com.fennoria.pf_mst_profile_fragment.MstProfileFragment
import com.fennoria.pf_mst_profile_fragment.usecase.MstRelationshipLoaderForProfileFragment
import com.fennoria.pf_mst_timeline_fragment.presenter.MstFollowUnfollowPresenter

class FollowUnfollowPresenterForMstProfileFragment(
        private val f: MstProfileFragment
) {
    // フォロー／フォロー解除
    fun showFollowOrUnfollowConfirmDialog() {
        val relationship = f.viewModel.relationship.value ?: return  // null(未取得)の場合は何もしない
        // If the relationship shows the user is not followed yet, the dialog asks to follow;
        // otherwise it asks to unfollow.
        val isFollowRequest = !relationship.isFollowing

        val presenter =
            MstFollowUnfollowPresenter(f)

        // The callback only refreshes the profile when the acting account is this tab's account,
        // so a follow made from another account leaves this screen as it is.
        presenter.onSuccessLogic = { accountIdWIN, targetUser ->
            // フォロー・フォロー解除成功時の処理
            if (accountIdWIN == f.tabAccountIdWIN) {
                // ユーザ詳細と関係状態を再取得するとプロフィールも変わるので再表示する
                f.viewModel.user.value = targetUser

                // 関係再取得
                val newRelationship =
                    MstRelationshipLoaderForProfileFragment(
                        f,
                        targetUser.id
                    ).loadRelationshipViaAPI()
                // If the reload returns null, the old relationship stays in the view model and the
                // menus still use its follow state.
                if (newRelationship != null) {
                    f.viewModel.relationship.postValue(newRelationship)
                }
            }
        }
        presenter.showFollowOrUnfollowConfirmDialog(isFollowRequest, f.targetScreenNameWIN!!, f.targetUserId, false)
    }
}
