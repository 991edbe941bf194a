/*
 * Fetches the tab account's Misskey user lists by running a lists request through the fragment's
 * Misskey runner, wrapped by the view model's last-request delegate under the name getLists.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import jp.quasatro.util.MyLogger
import misskey4j.api.request.UsersListsListRequest

class MkyListLoadUseCaseForAddToList(private val f: PagerFragmentImpl) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): List<misskey4j.entity.List> {
        // The runner's result is returned as is, so callers get the list built inside the block.
        val listList = FragmentCoroutineRunner.runWithMisskeyInstance(f, null) { misskey ->
            logger.dd("request account id[" + f.tabAccountId.value + "]")

            val lastMisskeyRequestDelegate = f.pagerFragmentViewModel.lastMisskeyRequestDelegate
            lastMisskeyRequestDelegate.withProfile(null, "getLists", false) {
                // The request is built with no options set, and the response is turned into a
                // Kotlin List with toList.
                misskey.lists().list(UsersListsListRequest.builder().build()).get()!!.toList()
            }
        }
        return listList
    }
}
