/*
 * Finds the Mastodon lists that contain mTargetUser and returns their ids, running the request on
 * a client supplied by the view model's coroutine runner and wrapping it with
 * withProfileRateLimit.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMastodonInstance
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account

class MstListsContainingThisUserLoadUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    internal val mTargetUser: Account
) {
    private val logger: MyLogger = pagerFragmentViewModel.logger

    suspend fun loadAsync(): LongArray? {
        return FragmentCoroutineRunner(pagerFragmentViewModel).runWithMastodonInstance(null) { client ->
            // リスト取得
            logger.ii("getUserListMemberships[${mTargetUser.acct}]")
            val result = pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(null, "getListsContainingThisAccount", false) {
                client.accounts.getListsContainingThisAccount(mTargetUser.id).execute()
            }
            // Only the list ids from result.value.part are kept, in their original order; an empty
            // part yields an empty array.
            result.value.part.map {
                it.id
            }.toLongArray()
        }
    }
}
