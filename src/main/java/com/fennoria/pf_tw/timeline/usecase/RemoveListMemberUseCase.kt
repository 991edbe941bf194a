/*
 * Removes one user from one Twitter list inside a coroutine. runWithTwitterInstance supplies a
 * Twitter client and shows a "Loading..." label. The request itself runs inside
 * lastTwitterRequestDelegate.withProfile, tagged with an endpoint path and a name, and startAsync
 * returns the resulting nullable UserList.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import jp.quasatro.util.MyLogger
import twitter4j.Twitter
import twitter4j.UserList

class RemoveListMemberUseCase(
    private val f: PagerFragmentImpl,
    internal val mTargetListId: Long,
    internal val mTargetUserId: Long
) {
    private val logger: MyLogger = f.logger
    suspend fun startAsync(): UserList? {
        logger.dd("start")
        return FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance("Loading...", { twitter: Twitter ->
            logger.dd("DestroyMember: listId[$mTargetListId], userId[$mTargetUserId]")
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/DestroyUserListMember",
                "destroyUserListMember") {
                twitter.destroyUserListMember(mTargetListId, mTargetUserId)
            }
        })
    }
}
