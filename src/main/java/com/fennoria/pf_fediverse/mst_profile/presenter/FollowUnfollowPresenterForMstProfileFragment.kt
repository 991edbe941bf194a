/*
 * Works out from the relationship in the ViewModel whether to offer follow or unfollow, then gives
 * the confirmation dialog to MstFollowUnfollowPresenter. The success callback changes this profile
 * screen only when the result belongs to the tab's own account. In that case it stores the
 * returned user, clears the cached relationship and loads it again into the ViewModel. Nothing is
 * shown until relationship data has loaded.
 */
package com.fennoria.pf_fediverse.mst_profile.presenter

import com.fennoria.core_fediverse.repository.MstRelationshipRepository
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragment
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstFollowUnfollowPresenter

/**
 * Mastodonユーザの[フォローボタン], [フォロー解除ボタン]用のPresenterクラス
 */
class FollowUnfollowPresenterForMstProfileFragment(private val f: MstProfileFragment) {
    private val logger = f.logger

    /**
     * フォロー or フォロー解除確認ダイアログの表示
     */
    fun showFollowOrUnfollowConfirmDialog() {
        // リレーションシップデータ（フォロー中か等）をチェック
        val relationship = f.viewModel.relationship.value ?: return

        // フォローしている場合は、フォロー解除、フォローしていない場合は、フォロー
        val follow = !relationship.isFollowing

        // The callback is set before the dialog is shown, so it is in place when the follow or
        // unfollow request completes.
        val presenter = MstFollowUnfollowPresenter(f).apply {
            // Results for a different account than this tab's are ignored, so this screen never
            // shows another account's relationship. If loadAsyncOrNull returns null, the previous
            // relationship value stays in the ViewModel.
            onSuccessLogic = setOnSuccessLogic@{ accountIdWIN, user ->
                if (accountIdWIN != f.tabAccountIdWIN) {
                    logger.dd { "別アカウントなのでUI更新しない" }
                    return@setOnSuccessLogic
                }
                // 同じアカウントの場合は、即時reload
                logger.dd { "同一アカウントなのでUI更新, userId[${user.id}], accountIdWIN[${accountIdWIN}]" }

                // 更新後のユーザ情報で全体的にUI更新
                f.viewModel.user.value = user

                // キャッシュを削除してリレーションシップを再取得
                MstRelationshipRepository(accountIdWIN, user, logger).delete()
                // ViewModelの値を更新
                MstRelationshipRepository(accountIdWIN, user, logger).loadAsyncOrNull(false)
                    ?.let { f.viewModel.relationship.postValue(it) }
            }
        }
        // The target screen name is forced non-null with !!, and the last two arguments are passed
        // as false and null.
        presenter.showFollowOrUnfollowConfirmDialog(
                follow,
                f.getTargetScreenNameWIN()!!,
                f.targetUserId,
                false,
                null
        )
    }
}
