/*
 * Adds a user to a Misskey user list, then fetches that list again so the caller gets its updated
 * state. startAsync runs the work through FragmentCoroutineRunner.runWithMisskeyInstance with a
 * "Loading..." label. Both API calls are wrapped in one lastMisskeyRequestDelegate.withProfile
 * block. The push must finish before the show call, with a 300 ms pause between them.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import kotlinx.coroutines.delay
import misskey4j.Misskey
import misskey4j.api.request.UsersListsShowRequest
import misskey4j.api.response.UsersListsShowResponse

/**
 * リストにメンバーを追加する
 *
 */
internal class MkyAddListMemberUseCase(
    // UI : 主に進行状況表示のため
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mTargetListId: String,
    private val mTargetUserId: String,
) {
    private val logger = pagerFragmentViewModel.logger

    @Throws(Throwable::class)
    suspend fun startAsync(): UsersListsShowResponse? {
        logger.dd { "start" }
        val fcp = FragmentCoroutineRunner(pagerFragmentViewModel)
        return fcp.runWithMisskeyInstance("Loading...") { misskey ->
            logger.dd { "AddMember: listId[$mTargetListId], userId[$mTargetUserId]" }
            pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
                "/mk/CreateUserListMember",
                "createUserListMember"
            ) {
                misskey.lists().push(mTargetListId, mTargetUserId)

                logger.dd { "added. now reloading list." }
                // 少し待ってからリストを再取得する
                delay(300)

                // The show response is the value of the withProfile block, and through
                // runWithMisskeyInstance it is what startAsync returns.
                misskey.lists().show(UsersListsShowRequest.builder().listId(mTargetListId).build()).get()
            }
        }
    }
}
