/*
 * Adds one account to a Mastodon list and returns that list fetched again afterwards. The work
 * runs through FragmentCoroutineRunner, which shows "Loading..." and supplies the client. The add
 * and the re-fetch run together inside lastMastodonRequestDelegate.withProfile under a single
 * request label.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import mastodon4j.MastodonClient
import mastodon4j.api.entity.MstList

class MstAddListMemberUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: String,
) {
    private val logger: MyLogger = f.logger

    suspend fun startAsync(): MstList {
        logger.dd("start")

        // The block's last value, the getList result, becomes the return value; the cast throws if
        // the runner yields anything else, null included.
        return FragmentCoroutineRunner.runWithMastodonInstance(f, "Loading...") { client: MastodonClient ->
            logger.dd("AddMember: listId[$mTargetListId], userId[$mTargetUserId]")
            val lastMastodonRequestDelegate = f.pagerFragmentViewModel.lastMastodonRequestDelegate
            lastMastodonRequestDelegate.withProfile("/m/CreateUserListMember", "createUserListMember") {
                client.lists.addAccountsToList(mTargetListId, arrayOf(mTargetUserId))
                logger.dd("added. now reloading list.")
                // short wait before fetching the updated list
                delay(300)
                // Re-fetching after the add means the caller receives the list as the server now
                // holds it.
                client.lists.getList(mTargetListId).execute()
            }
        } as MstList
    }
}
