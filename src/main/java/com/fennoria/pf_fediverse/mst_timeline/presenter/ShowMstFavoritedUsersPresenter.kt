/*
 * Loads the accounts that favorited one status and shows them in a user list dialog, titled with
 * the favorite string and a star icon. The load runs in the fragment's lifecycle coroutine under a
 * progress dialog. Any failure ends in the fragment's common error message instead of the dialog.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.lifecycleScope

import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.usecase.GetMstFavoritedUsersUseCase
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

import com.atermenji.android.iconicdroid.icon.EntypoIcon

class ShowMstFavoritedUsersPresenter(private val f: PagerFragmentImpl) {
    private val logger: MyLogger = f.logger

    fun showFavoritedUsers(status: Status) {
        // 指定したStatusをお気に入り登録したユーザーを表示
        f.lifecycleScope.launch {
            // Without a context neither the progress dialog nor the result dialog can be shown, so
            // the coroutine ends before any request is made.
            val context = f.safeGetContext() ?: return@launch
            try {
                val loadedUsers =
                    CoroutineUtil.progressDialog(context, "Loading users...") {
                        FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                            // The request uses the tab's account and the status id; loadedUsers is
                            // set only after both wrappers return the use case's result.
                            GetMstFavoritedUsersUseCase().getFavoritedUsers(
                                f.tabAccountIdWIN,
                                status.id
                            )
                        }
                    }

                logger.dd("done, start after logic")

                // yield throws if the coroutine was cancelled while loading, so no dialog is
                // opened after the fragment's scope is gone.
                yield()

                ShowMstUsersDialogPresenter(f).showDialog(
                    context,
                    loadedUsers,
                    R.string.menu_show_favorite_users_favorite,
                    IconWithColor(EntypoIcon.STAR, FuncColor.view)
                )
            } catch (e: MastodonException) {
                // API errors are logged as warnings; the following yield likewise skips the error
                // message for a cancelled coroutine.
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
}
