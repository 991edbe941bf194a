/*
 * Fetches the relationship between the tab's account and one target user on the IO dispatcher,
 * inside the view model's network-loading wrapper, and returns null after passing any failure to
 * the view model.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.core_fediverse.repository.AbstractRelationshipRepository
import com.fennoria.core_fediverse.repository.MkyRelationshipRepository
import com.fennoria.domain.FediverseRelation
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MkyRelationshipLoader(private val f: PagerFragmentImpl)  {

    private val logger: MyLogger = f.logger

    suspend fun loadRelationshipAsync(
        userFullAcct: String,
        userId: String
    ): FediverseRelation? {
        return FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
            // The repository call runs on Dispatchers.IO, so callers on the main thread are not
            // blocked while it loads.
            withContext(Dispatchers.IO) {
                try {
                    logger.dd { "get target relationship" }
                    val response = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(null, "showFriendship") {
                        val repository: AbstractRelationshipRepository = MkyRelationshipRepository(
                            f.tabAccountIdWIN,
                            userFullAcct,
                            userId,
                            f.logger
                        )
                        // This call throws on failure, and the catch below handles that.
                        repository.loadAsyncOrThrow(false)
                    }
                    response
                } catch (e: Exception) {
                    // Any exception from the fetch is reported to the view model, and the method
                    // returns null instead of propagating it.
                    f.pagerFragmentViewModel.handleException(e)
                    null
                }
            }
        }
    }
}
