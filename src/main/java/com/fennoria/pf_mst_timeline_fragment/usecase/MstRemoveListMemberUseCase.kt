/*
 * Removes one account from a Mastodon list and returns the list as reloaded afterwards. The calls
 * run inside FragmentCoroutineRunner.runWithMastodonInstance with a loading label. They are
 * wrapped by the view model's lastMastodonRequestDelegate under a profile path and name.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import kotlinx.coroutines.delay
import mastodon4j.MastodonClient
import mastodon4j.api.entity.MstList

class MstRemoveListMemberUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: String
) {
    private val logger = f.logger

    suspend fun startAsync(): MstList? {
        logger.dd("start")

        return FragmentCoroutineRunner.runWithMastodonInstance(f, "Loading...") { mastInstance: MastodonClient ->
            logger.dd("removeAccountFromList: listId[$mTargetListId], userId[$mTargetUserId]")
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/RemoveAccountFromList", "removeAccountFromList") {
                // The API takes an array, so the single user id is wrapped. Removal finishes
                // before the reload below starts.
                mastInstance.lists.removeAccountsFromList(mTargetListId, arrayOf(mTargetUserId))
                logger.dd("removed. now reloading list.")
                // short pause before reloading the list
                delay(300)
                // The reloaded list is the block's result and is what startAsync hands back
                // through the runner.
                mastInstance.lists.getList(mTargetListId).execute()
            }
        }

    }
}
