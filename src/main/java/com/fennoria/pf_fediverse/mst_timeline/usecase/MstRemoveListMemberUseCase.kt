/*
 * Removes one account from a Mastodon list, then fetches the list again and returns it. Both
 * requests run through a FragmentCoroutineRunner under a "Loading..." label, inside a profiled
 * block.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMastodonInstance
import kotlinx.coroutines.delay
import mastodon4j.api.entity.MstList

class MstRemoveListMemberUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: String,
) {
    private val logger = pagerFragmentViewModel.logger

    suspend fun startAsync(): MstList? {
        logger.dd { "start" }
        val runner = FragmentCoroutineRunner(pagerFragmentViewModel)
        return runner.runWithMastodonInstance("Loading...") { client ->
            logger.dd { "removeAccountFromList: listId[$mTargetListId], userId[$mTargetUserId]" }
            val lastMastodonRequestDelegate = pagerFragmentViewModel.lastMastodonRequestDelegate
            lastMastodonRequestDelegate.withProfile("/m/RemoveAccountFromList", "removeAccountFromList") {
                // The call takes an array of account ids, so the single id is wrapped in a
                // one-element array.
                client.lists.removeAccountsFromList(mTargetListId, arrayOf(mTargetUserId))
                logger.dd { "removed. now reloading list." }

                // interval sleep
                delay(300)
                // Fetched 300 ms after the removal; this list is the block's value and so the
                // method's result.
                val mstListSuspend = client.lists.getList(mTargetListId).executeAndGetValue()
                mstListSuspend
            }
        }
    }
}
