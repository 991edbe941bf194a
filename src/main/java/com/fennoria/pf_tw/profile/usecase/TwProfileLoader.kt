/*
 * Fetches the target user's profile for the profile view model and returns null instead of
 * throwing. The fetch runs inside FragmentCoroutineUtil.networkLoading on Dispatchers.IO. It uses
 * the same repository type as the cache loader, but calls loadAsync(true) where the cache loader
 * passes false.
 */
package com.fennoria.pf_tw.profile.usecase

import com.fennoria.core_tw.repository.TwGraphQLUserByScreenNameRepository
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.profile.TwProfileFragmentViewModel
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.User

class TwProfileLoader(private val viewModel: TwProfileFragmentViewModel) {

    private val logger: MyLogger = viewModel.logger
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel

    suspend fun loadAsync(): User? {
        try {
            return FragmentCoroutineUtil.networkLoading(pagerFragmentViewModel) {
                val targetUserScreenName = viewModel.targetUserScreenName
                // A missing screen name is logged as an error and gives null without building a
                // repository.
                if (targetUserScreenName == null) {
                    logger.ee("screenName is null")
                    null
                } else {
                    // Both building the repository and loading run on the IO dispatcher rather
                    // than the caller's dispatcher.
                    withContext(Dispatchers.IO) {
                        val repository: AbstractCacheFileRepository<User> = TwGraphQLUserByScreenNameRepository(
                            pagerFragmentViewModel.tabAccountIdWIN.accountId,
                            logger,
                            targetUserScreenName,
                            pagerFragmentViewModel.lastTwitterRequestDelegate,
                        )
                        // The repository is rebuilt on each call from the tab's current account id
                        // and the shared request delegate.
                        repository.loadAsync(true)
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable from the wrapper or the repository goes to handleException, so callers
            // only ever see a User or null.
            pagerFragmentViewModel.handleException(e)
            return null
        }
    }
}
