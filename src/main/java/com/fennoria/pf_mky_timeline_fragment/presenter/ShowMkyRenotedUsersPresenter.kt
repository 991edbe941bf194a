/*
 * Loads the users who renoted a note and shows them in a user-list dialog. The work runs in the
 * fragment's lifecycle scope, with a progress dialog around the network call. A MisskeyException
 * is logged as a warning, and any other throwable is logged as an error. Both kinds of error lead
 * to the common error message, shown only while the fragment is alive.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.TPIcons
import com.fennoria.pf_mky_timeline_fragment.usecase.GetMkyRenotedUsersUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import misskey4j.MisskeyException
import misskey4j.entity.Note

class ShowMkyRenotedUsersPresenter(
    private val f: TimelineFragment
) {
    private val logger = f.logger

    fun showRenotedUsers(note: Note) {
        f.lifecycleScope.launch {
            // If the fragment has no context by the time the coroutine runs, it quietly stops.
            val context = f.safeGetContext() ?: return@launch
            try {
                // The progress dialog stays up only while the nested network loading runs, and the
                // loaded users become its result.
                val users = CoroutineUtil.progressDialog(context, "Loading users...") {
                    FragmentCoroutineUtil.networkLoading(f) {
                        GetMkyRenotedUsersUseCase().getRenotedUsers(f.tabAccountIdWIN, note.id)
                    }
                }
                logger.dd("done, start after logic")
                // Yielding before building the dialog lets a cancelled coroutine stop there
                // instead of touching the UI.
                yield()
                ShowMkyUsersDialogPresenter(f).showDialog(context, users, R.string.menu_show_rt_users, TPIcons.viewRetweet)
            } catch (e: MisskeyException) {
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
