/*
 * Loads the profile's user by running MkyUserDataStore.fetchAsync inside
 * FragmentCoroutineUtil.networkLoading, passing the fragment's target user, tab account and last
 * request delegate, and turns any thrown failure into log entries, an error message and a null
 * result.
 */
package com.fennoria.pf_mky_profile_fragment.usecase

import com.fennoria.core.repository.MkyUserDataStore
import com.fennoria.pf_mky_profile_fragment.MkyProfileFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.User

class MkyProfileLoader(private val f: MkyProfileFragment) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): User? {
        return try {
            FragmentCoroutineUtil.networkLoading(f) {
                MkyUserDataStore(logger).fetchAsync(f.targetUserId, f.tabAccountIdWIN, f.pagerFragmentViewModel.lastMisskeyRequestDelegate)
            }
        } catch (e: Throwable) {
            // Catching Throwable means callers never see an exception; a null return means the
            // load failed and the error was already logged and shown.
            logger.ee("catch")
            logger.ee(e)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
            null
        }
    }
}
