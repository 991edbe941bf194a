/*
 * Adds one user to one Twitter list: startAsync runs createUserListMember through the fragment
 * view model's coroutine runner under a "Loading..." message, records the request with the
 * request-profile delegate, and returns the nullable UserList result.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import twitter4j.UserList

class TwAddListMemberUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: Long
) {
    private val logger = f.logger
    suspend fun startAsync(): UserList? {
        logger.dd("start")
        return FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance("Loading...") { twitter ->
            logger.dd("AddMember: listId[$mTargetListId], userId[$mTargetUserId]")
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/CreateUserListMember", "createUserListMember") {
                twitter.createUserListMember(mTargetListId, mTargetUserId)
            }
        }
    }
}
