/*
 * Fetches the lists returned by the Mastodon client's getLists endpoint as a Pageable. loadAsync
 * runs inside FragmentCoroutineRunner.runWithMastodonInstance, and the blocking execute() call is
 * wrapped by the view model's lastMastodonRequestDelegate under the label getUserListsOwnerships.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import mastodon4j.api.Pageable
import mastodon4j.api.entity.MstList

class MstListLoadUseCaseForAddToList(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    suspend fun loadAsync(): Pageable<MstList> {
        return FragmentCoroutineRunner.runWithMastodonInstance(f, null) { client ->
            logger.dd("request account id[${f.tabAccountId.value}]")
            val lmrd = f.pagerFragmentViewModel.lastMastodonRequestDelegate
            // The Pageable produced by execute() is the lambda's value, so loadAsync returns it
            // unchanged.
            lmrd.withProfile(null, "getUserListsOwnerships", false) {
                client.getLists().lists.execute()
            }
        }
    }

}
