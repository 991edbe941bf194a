/*
 * Fetches the target user's account over the network through MstUserDataStore for the fragment's
 * tab account, run inside FragmentCoroutineUtil.networkLoading with the pager view model.
 */
package com.fennoria.pf_fediverse.mst_profile.usecase

import com.fennoria.core.repository.MstUserDataStore
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragment
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account

class MstProfileLoader(
    private val f: MstProfileFragment,
) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): Account? {
        return try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel, {
                val targetUserId = f.targetUserId
                val store = MstUserDataStore(logger)
                val accountIdWIN = f.tabAccountIdWIN
                store.fetchAsync(
                    targetUserId, accountIdWIN,
                    f.pagerFragmentViewModel.lastMastodonRequestDelegate
                )
            })
        } catch (e: Throwable) {
            // Every thrown error is handed to the pager view model and turned into null, so
            // callers only ever get an Account or null.
            f.pagerFragmentViewModel.handleException(e)
            null
        }
    }

}
