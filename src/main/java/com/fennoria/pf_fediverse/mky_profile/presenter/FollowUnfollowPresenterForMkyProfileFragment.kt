/*
 * Toggles following of the profile's target user through MkyFollowUnfollowPresenter. The current
 * following flag decides the action, and nothing happens until the relation is loaded. The success
 * callback updates the screen only when the acting account is this tab's account: it shows the
 * returned user, waits, drops the cached relation file and fetches the relation again through the
 * API.
 */
package com.fennoria.pf_fediverse.mky_profile.presenter

import com.fennoria.shared_core.repository.MkyRelationshipRepository
import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import com.fennoria.pf_fediverse.mky_profile.usecase.MkyRelationshipLoaderForProfileFragment
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyFollowUnfollowPresenter
import kotlinx.coroutines.delay

class FollowUnfollowPresenterForMkyProfileFragment(
    private val f: MkyProfileFragment
) {
    // ロガー
    private val logger = f.logger

    fun showFollowOrUnfollowConfirmDialog() {
        // With no relation loaded yet, no dialog is shown.
        val currentStateFollowing = f.viewModel.relation.value?.following ?: return
        val willFollow = !currentStateFollowing

        val forceShowDialog = false
        val presenter = MkyFollowUnfollowPresenter(f)
        // The callback calls delay, so it runs as a suspend lambda.
        presenter.onSuccessLogic = setOnSuccessLogic@{ actionAccountIdWIN, targetUser ->
            if (actionAccountIdWIN != f.tabAccountIdWIN) {
                logger.dd { "別アカウントなのでUI更新しない" }
                return@setOnSuccessLogic
            }
            logger.dd { "同一アカウントなのでUI更新, userId[${targetUser.id}], accountIdWIN[$actionAccountIdWIN]" }




            // UIに反映
            f.viewModel.user.value = targetUser

            // 少し待ってから関係性情報を再取得する
            delay(2000)

            // キャッシュ済みの関係性情報を削除
            MkyRelationshipRepository(actionAccountIdWIN, targetUser.id, logger).deleteCacheFile()

            // 新たに関係性情報を取得する
            val useCase = MkyRelationshipLoaderForProfileFragment(f, targetUser.id)
            // A null result leaves the previously shown relation in place.
            val relationship = useCase.loadRelationshipViaAPI()
            if (relationship != null) {
                f.viewModel.relation.postValue(relationship)
            }
        }

        // The target screen name must be present here, since !! throws when it is null.
        val targetScreenName = f.getTargetScreenNameWIN()!!
        presenter.showFollowOrUnfollowConfirmDialog(willFollow, targetScreenName, f.targetUserId, forceShowDialog, null)
    }
}
