/*
 * Finds the lists that contain mTargetUser and returns only their ids as a LongArray. The request
 * runs inside FragmentCoroutineRunner.runWithMastodonInstance, and the blocking execute() call
 * goes through withProfileRateLimit on the view model's lastMastodonRequestDelegate.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import mastodon4j.api.Pageable
import mastodon4j.api.entity.Account

class MstListsContainingThisUserLoadUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetUser: Account)
{
    private val logger = f.logger

    suspend fun loadAsync(): LongArray {
        return FragmentCoroutineRunner.runWithMastodonInstance(f, null) { client ->
            logger.ii("getUserListMemberships[${mTargetUser.acct}]")
            val lmrd = f.pagerFragmentViewModel.lastMastodonRequestDelegate
            val pageable = lmrd.withProfileRateLimit(null, "getListsContainingThisAccount", false) {
                client.getAccounts().getListsContainingThisAccount(mTargetUser.id).execute()
            }
            // Only the items in pageable.part are converted, keeping the order they come in, and
            // an empty part yields an empty array.
            pageable.part.map { it.id }.toLongArray()
        }
    }
}
