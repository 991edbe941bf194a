/*
 * Adds one account to a Mastodon list, then fetches that list again so the caller gets its updated
 * state. The request runs inside a coroutine runner that supplies the client, and it is wrapped in
 * a profiling delegate.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMastodonInstance
import kotlinx.coroutines.delay
import mastodon4j.api.entity.MstList

class MstAddListMemberUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: String
) {
    private val logger = pagerFragmentViewModel.logger

    suspend fun startAsync(): MstList? {
        logger.dd { "start" }
        return FragmentCoroutineRunner(pagerFragmentViewModel).runWithMastodonInstance(
            "Loading..."
        ) { client ->
            logger.dd { "AddMember: listId[$mTargetListId], userId[$mTargetUserId]" }
            pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                "/m/CreateUserListMember",
                "createUserListMember"
            ) {
                // The user id goes into a one-element array because the add call takes several
                // accounts at once.
                client.getLists().addAccountsToList(mTargetListId, arrayOf(mTargetUserId))
                logger.dd { "added. now reloading list." }
                // Give the server a moment before fetching the updated list
                delay(300)
                // The refetched list is the block's last expression, so it is what the block
                // yields.
                client.getLists().getList(mTargetListId).executeAndGetValue()
            }
        }
    }
}
