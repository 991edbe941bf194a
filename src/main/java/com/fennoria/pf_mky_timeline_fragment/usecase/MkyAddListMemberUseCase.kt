/*
 * Adds a user to a Misskey list, then fetches that list again and returns the server's copy of it.
 * Both the push and the show call run inside FragmentCoroutineRunner.runWithMisskeyInstance with a
 * "Loading..." label, within a single withProfile block.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import misskey4j.api.request.UsersListsShowRequest
import misskey4j.entity.List

class MkyAddListMemberUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetListId: String,
    private val mTargetUserId: String,
) {
    private val logger: MyLogger = f.logger

    suspend fun startAsync() : List {
        logger.dd("start")
        val ret = FragmentCoroutineRunner.runWithMisskeyInstance(
            f, "Loading...") { misskey ->
            logger.dd("AddMember: listId[$mTargetListId], userId[$mTargetUserId]")
            f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
                "/mk/CreateUserListMember", "createUserListMember"
            ) {
                // Push must finish before the show request is sent, so the returned list is read
                // after the add.
                misskey.lists().push(mTargetListId, mTargetUserId)
                logger.dd("added. now reloading list.")
                // Waits 300 ms between the add and the reload.
                delay(300)
                misskey.lists().show(
                    UsersListsShowRequest.builder().listId(mTargetListId).build()
                ).get()
            }
        }
        return ret
    }
}
