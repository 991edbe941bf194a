/*
 * Confirms and performs following or unfollowing of the profile's target user. The dialog takes
 * its wording from the relationship cached in the view model. Accepting it launches a coroutine on
 * the fragment that calls the follow use case and shows a result toast. On success it then stores
 * the returned user and reloads the relationship from the API.
 */
package com.fennoria.profile_fragment_impl.presenter

import android.widget.Toast
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.profile_fragment_impl.R
import com.fennoria.profile_fragment_impl.usecase.RelationshipLoadUseCase
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.usecase.FollowUnfollowUseCase
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import twitter4j.Relationship

class FollowOrUnfollowPresenter(
    private val f: ProfileFragment
) {
    private fun startFollowOrUnfollow(relationship: Relationship) {
        f.coroutineTarget.launch {
            val screenName = f.paneInfo.targetScreenName!!
            // This toggles the current state: an existing follow makes this request an unfollow,
            // otherwise it is a follow.
            val willFollow = !relationship.isSourceFollowingTarget

            // UseCase利用
            val useCase = FollowUnfollowUseCase(f)
            val user = useCase.startAsync(screenName, willFollow)

            try {
                // Without a context, no toast is shown and the view model is not updated, although
                // the request has already run.
                val context = CoroutineUtil.safeGetContextFromFragment(f) ?: return@launch
                // A null user means the request failed, so only the failure toast appears and the
                // view model keeps its old data.
                if (user == null) {
                    Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                if (willFollow) {
                    Toast.makeText(context, R.string.follow_done, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.unfollow_done, Toast.LENGTH_SHORT).show()
                }

                // ユーザ情報を反映させる
                f.viewModel.user.value = user

                // 関係を一度取得して反映させる
                val rluc = RelationshipLoadUseCase(f, user.id)
                val relationship2 = rluc.loadRelationshipViaAPI() ?: return@launch
                f.viewModel.relationship.postValue(relationship2)
            } catch (e: NullPointerException) {
                MyLog.e(e)
            }
        }
    }

    fun showFollowOrUnfollowConfirmDialog() {
        // No dialog opens until a relationship has been loaded.
        val relationship = f.viewModel.relationship.value ?: return
        val context = f.activity
        val builder = MyAlertDialog.Builder(context)
        val user = f.user!!
        val message = if (relationship.isSourceFollowingTarget) {
            builder.setTitle(R.string.unfollow_confirm_title)
            f.getString(R.string.unfollow_confirm_message, "${user.name}(@${user.screenName})")
        } else {
            builder.setTitle(R.string.follow_confirm_title)
            f.getString(R.string.follow_confirm_message, "${user.name}(@${user.screenName})")
        }
        builder.setMessage(message)
        // The relationship captured here, not one loaded later, decides whether the request
        // follows or unfollows.
        builder.setPositiveButton(R.string.common_ok) { _, _ -> startFollowOrUnfollow(relationship) }
        builder.setNegativeButton(R.string.common_cancel, null)
        builder.create().show()
    }
}
