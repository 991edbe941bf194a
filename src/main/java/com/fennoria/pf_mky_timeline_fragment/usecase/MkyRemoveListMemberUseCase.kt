/*
 * Removes a user from a Misskey list and returns that list as reloaded after the removal. The pull
 * and show calls run in order inside one withProfile block, within
 * FragmentCoroutineRunner.runWithMisskeyInstance.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import kotlinx.coroutines.delay
import misskey4j.api.request.UsersListsShowRequest
import misskey4j.api.response.UsersListsShowResponse
import misskey4j.entity.List

class MkyRemoveListMemberUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetListId: String,
    private val mTargetUserId: String
) {
    private val logger = f.logger

    /**
     * List here is misskey4j.entity.List, the Misskey list entity, not Kotlin's collection type.
     */
    suspend fun startAsync(): List? {
        logger.dd("start")
        return FragmentCoroutineRunner.runWithMisskeyInstance(f, "Loading...") { misskey ->
            logger.dd("removeAccountFromList: listId[$mTargetListId], userId[$mTargetUserId]")
            f.pagerFragmentViewModel.lastMisskeyRequestDelegate
                .withProfile("/mk/RemoveAccountFromList", "removeAccountFromList") {
                    // 対象の listId からアカウントを削除
                    misskey.lists().pull(mTargetListId, mTargetUserId)
                    logger.dd("removed. now reloading list.")
                    delay(300) // Misskey 側の処理待ちsleep

                    // リスト取得
                    val listsShowRequest = UsersListsShowRequest.builder()
                        .listId(mTargetListId)
                        .build()
                    // The value of get() is the block's last expression and becomes the return
                    // value of startAsync.
                    val userList: UsersListsShowResponse = misskey.lists().show(listsShowRequest).get()
                    userList
                }
        }
    }
}
