/*
 * Loads the users who liked a status and lists them in a dialog. Tapping a user opens that user's
 * timeline. Loading runs in the fragment's lifecycle coroutine, behind a progress dialog and the
 * view model's network-loading state. Each user becomes a TPUserInfo row, and the adapter and the
 * tap handler share that list.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.timeline.usecase.GetLikedUsersUseCase
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import java.util.LinkedList
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.User2

class ShowLikedUsersPresenter(val f: TwTimelineFragment) {
    private val logger = f.logger
    fun showLikedUsers(status: Status) {
        // The work lives in the fragment's lifecycleScope, so it is cancelled when that lifecycle
        // is destroyed.
        f.lifecycleScope.launch {
            // The context is taken once, before loading. Without one, nothing is loaded or shown.
            val context = f.safeGetContext() ?: return@launch
            try {
                // The use-case result passes out through both wrappers, so users is exactly the
                // list it returned.
                val users = CoroutineUtil.progressDialog(context, "Loading users...") {
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        GetLikedUsersUseCase().getLikedUsers(f.tabAccountId, status.id)
                    }
                }
                logger.dd("done, start after logic")
                // yield() suspends briefly and checks for cancellation before the dialog is built.
                yield()
                showDialog(context, users)
            } catch (e: TwitterException) {
                logger.w(e)
                yield()
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    private fun showDialog(context: Context, users: List<User2>) {
        val builder = MyAlertDialog.Builder(context)
        builder.setTitle(FavLikeSelector.favOrLike(R.string.menu_show_favorite_users_favorite))
        builder.setIcon(FavLikeSelector.viewLikeIcon.toDrawable(context))

        // The adapter shows this list and the tap handler reads from it. A tapped row's position
        // is therefore the matching user's index.
        val userInfos = LinkedList<TPUserInfo>()
        val now = System.currentTimeMillis() // まとめて登録なのでupdatedAtは全員同じ
        for (user in users) {
            val userInfo = TPUserInfo()
            // The numeric id is stored as a string. fullAcct holds the screen name that is used
            // later to open the timeline.
            userInfo.userId = user.id.toString()
            userInfo.fullAcct = user.screenName
            userInfo.name = user.name
            userInfo.profileUrl = user.profileImageUrl
            userInfo.lastMentionedAt = 0
            userInfo.createdAt = now
            userInfo.updatedAt = now
            userInfos.add(userInfo)
        }
        val adapter = ScreenNameSelectDialogAdapter(context, android.R.layout.simple_list_item_1, userInfos)
        // The adapter gets no click listener here. Taps are handled on the list view once the
        // dialog is created.
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(R.string.common_ok, null)

        val dialog = builder.create()
        // If the dialog has no list view, the users are still listed but tapping does nothing.
        dialog.listView?.setOnItemClickListener { _, _, position, _ ->
            val userInfo = userInfos[position]
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!).showUserTimeline(true, ScreenName(userInfo.fullAcct))
        }
        dialog.show()
    }
}
