/*
 * Loads the accounts that boosted one status and shows them in a user dialog, all inside the
 * fragment callback of the pager view model. The load runs under a progress dialog and the
 * network-loading wrapper, using the tab's account and the status id. The dialog gets the
 * fragment's context, the loaded list, a title string and an icon. Any throwable from the load or
 * the dialog goes to handleException.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mst_timeline.usecase.GetMstBoostedUsersUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Shows the users who boosted a status, as the Misskey renoted-users list does.
 */
class ShowMstBoostedUsersPresenter(private val viewModel: TimelineViewModel) {
    private val logger: MyLogger = viewModel.logger

    fun showBoostedUsers(status: Status) {
        viewModel.pagerFragmentViewModel.withFragment { f ->
            // Nothing is loaded or shown once the fragment has no context.
            val context = f.safeGetContext() ?: return@withFragment
            try {
                val list: List<Account> = f.pagerFragmentViewModel.progressDialog("Loading users...") {
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        GetMstBoostedUsersUseCase().getBoostedUsers(f.pagerFragmentViewModel.tabAccountIdWIN, status.id)
                    }
                }
                logger.dd { "done, start after logic" }

                // yield throws CancellationException if the job was cancelled during the load, so
                // the dialog is not shown in that case.
                yield()
                ShowMstUsersDialogPresenter(f).showDialog(
                    context,
                    list,
                    R.string.menu_show_rt_users,
                    TPIcons.viewRetweet,
                )
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
            }
        }
    }
}
