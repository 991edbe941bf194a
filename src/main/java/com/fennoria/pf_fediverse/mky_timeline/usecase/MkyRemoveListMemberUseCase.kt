/*
 * Removes one user from a Misskey list and then fetches that list again, so the caller gets the
 * list as it stands after the removal. Both requests run in one profiled section inside the
 * runner's Misskey block, so the pull finishes before the show request is sent.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import misskey4j.api.request.UsersListsShowRequest

class MkyRemoveListMemberUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    val mTargetListId: String,
    val mTargetUserId: String,
) {
    private val logger: MyLogger = pagerFragmentViewModel.logger

    suspend fun startAsync(): misskey4j.entity.List? {
        logger.dd { "start" }

        val fragmentCoroutineRunner = FragmentCoroutineRunner(pagerFragmentViewModel)
        return fragmentCoroutineRunner.runWithMisskeyInstance("Loading...") { misskey ->
            logger.dd { "removeAccountFromList: listId[$mTargetListId], userId[$mTargetUserId]" }
            pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
                "/mk/RemoveAccountFromList",
                "removeAccountFromList",
            ) {
                // The short delay after this call gives the server time before the list is read
                // back.
                misskey.lists().pull(mTargetListId, mTargetUserId)
                logger.dd { "removed. now reloading list." }
                // Give the server a moment before reloading the list
                delay(300)
                // The list fetched here is the block's result and becomes what startAsync returns.
                misskey.lists().show(UsersListsShowRequest.builder().listId(mTargetListId).build()).get()
            }
        }
    }
}
