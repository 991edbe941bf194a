/*
 * Loads the relationship between the tab's account and one user from a Mastodon relationship
 * repository. The load runs on the IO dispatcher, wrapped by FragmentCoroutineUtil.networkLoading
 * and the "getRelationships" request delegate. Errors are logged, reported through a common toast
 * or dialog, and yield null, the same shape as the Misskey loader.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.MstRelationshipRepository
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Relationship

class MstRelationshipLoader(
    private val f: PagerFragmentImpl
) {
    private val logger: MyLogger = f.logger

    suspend fun loadRelationshipAsync(userId: String): Relationship? {
        return FragmentCoroutineUtil.networkLoading(f) {
            withContext(Dispatchers.IO) {
                try {
                    logger.dd("get target relationship")
                    // The lambda's value, the Relationship read by loadAsync, comes back through
                    // withProfile as the try's value.
                    f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                        null,
                        "getRelationships",
                    ) {
                        // A new repository is built on every call, keyed by the tab's account id
                        // and the target userId.
                        val repository: AbstractCacheFileRepository<Relationship> = MstRelationshipRepository(
                            f.tabAccountIdWIN,
                            userId,
                            f.logger,
                        )
                        repository.loadAsync(false)
                    }
                } catch (e: Exception) {
                    logger.ee(e)
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(f.requireContext(), e)
                    // Null is returned for any caught Exception.
                    null
                }
            }
        }
    }

}
