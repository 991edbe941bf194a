/*
 * Loads the relationship between the tab's account and one user from a Misskey relationship
 * repository. The load runs on the IO dispatcher, inside FragmentCoroutineUtil.networkLoading and
 * the view model's request delegate. Any Exception is logged, shown as a common error toast or
 * dialog, and becomes a null result.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.MkyRelationshipRepository
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.entity.Relation

class MkyRelationshipLoader(
    private val f: PagerFragmentImpl
) {
    /**
     * Read once from the fragment at construction, so log lines go to the fragment's logger.
     */
    private val logger: MyLogger = f.logger

    suspend fun loadRelationshipAsync(userId: String): Relation? {
        return FragmentCoroutineUtil.networkLoading(f) {
            withContext(Dispatchers.IO) {
                try {
                    logger.dd("get target relationship")
                    // The loaded Relation passes out through withProfile, try and withContext as
                    // the method's result.
                    f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
                        null,
                        "showFriendship",
                    ) {
                        val repository: AbstractCacheFileRepository<Relation> = MkyRelationshipRepository(
                            f.tabAccountIdWIN,
                            userId,
                            f.logger,
                        )
                        repository.loadAsync(false)
                    }
                } catch (e: Exception) {
                    logger.ee(e)
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(f.requireContext(), e)
                    // Callers get null for every caught failure.
                    null
                }
            }
        }
    }

}
