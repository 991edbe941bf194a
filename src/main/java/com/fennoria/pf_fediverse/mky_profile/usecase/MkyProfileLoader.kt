/*
 * Loads the Misskey user for the profile fragment's target user and tab account, running the fetch
 * inside FragmentCoroutineUtil.networkLoading with the pager view model and its
 * lastMisskeyRequestDelegate.
 */
package com.fennoria.pf_fediverse.mky_profile.usecase

import com.fennoria.core_fediverse.repository.MkyUserDataStore
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import jp.quasatro.util.MyLogger
import misskey4j.entity.User

class MkyProfileLoader(private val f: MkyProfileFragment) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): User? {
        return try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                MkyUserDataStore(logger)
                    .fetchAsync(
                        f.targetUserId,
                        f.tabAccountIdWIN,
                        f.pagerFragmentViewModel.lastMisskeyRequestDelegate,
                    )
            }
        } catch (e: Throwable) {
            // Any Throwable, cancellation included, goes to the view model's handler, so callers
            // see null whenever loading fails.
            f.pagerFragmentViewModel.handleException(e)
            null
        }
    }
}
