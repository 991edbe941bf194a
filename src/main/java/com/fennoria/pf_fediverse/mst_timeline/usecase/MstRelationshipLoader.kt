/*
 * Loads the relationship between the tab's account and one target user on the IO dispatcher,
 * inside the view model's network-loading wrapper and its Mastodon request delegate, and returns
 * null after passing any thrown exception to the view model.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.core_fediverse.repository.MstRelationshipRepository
import com.fennoria.domain.FediverseRelation
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MstRelationshipLoader(
    private val f: PagerFragmentImpl,
) {
    /**
     * Read once at construction, so every later call uses this same view model instance.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val logger: MyLogger = pagerFragmentViewModel.logger

    suspend fun loadRelationshipAsync(userFullAcct: String, userId: String, forceReload: Boolean): FediverseRelation? {
        return FragmentCoroutineUtil.networkLoading(pagerFragmentViewModel) {
            withContext(Dispatchers.IO) {
                try {
                    logger.dd { "get target relationship[$userFullAcct]" }
                    pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "getRelationships") {
                        // A new repository is built on each call from the tab's account and the
                        // target user.
                        val repository = MstRelationshipRepository(
                            f.tabAccountIdWIN,
                            userFullAcct,
                            userId,
                            f.logger,
                        )
                        repository.loadAsyncOrThrow(forceReload)
                    }
                } catch (e: Exception) {
                    // Failures are not rethrown; the view model handles them, and callers see only
                    // a null result.
                    pagerFragmentViewModel.handleException(e)
                    null
                }
            }
        }
    }
}
