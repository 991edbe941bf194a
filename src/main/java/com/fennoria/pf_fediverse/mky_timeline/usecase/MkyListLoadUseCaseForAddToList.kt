/*
 * Fetches the Misskey user lists of the tab's account in a suspend call, routing the request
 * through the view model's request delegate; the result is nullable because it comes from the
 * Misskey runner.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import jp.quasatro.util.MyLogger
import misskey4j.api.request.UsersListsListRequest

class MkyListLoadUseCaseForAddToList(private val pagerFragmentViewModel: PagerFragmentViewModelImpl) {
    private val logger: MyLogger = pagerFragmentViewModel.logger
    suspend fun loadAsync(): List<misskey4j.entity.List>? {
        // The logger and the account id both come from the view model passed in at construction.
        return FragmentCoroutineRunner(pagerFragmentViewModel).runWithMisskeyInstance(null) { misskey ->
            logger.dd { "request account id[${pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue}]" }
            pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, "getLists", false) {
                // The request sets no fields, and the response body is turned into a List.
                misskey.lists().list(
                    UsersListsListRequest.builder()
                        .build()
                ).get().toList()
            }
        }
    }
}
