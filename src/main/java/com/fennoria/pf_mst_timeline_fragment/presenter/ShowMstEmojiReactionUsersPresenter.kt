/*
 * Shows, in a dialog, the accounts that reacted to a Mastodon status with one emoji, and opens the
 * timeline of the account picked there. The status's full reaction list is fetched once behind a
 * progress dialog and then stored in the passed container, so later calls with that container skip
 * the network. All work runs in the fragment's lifecycle scope; failures are logged and reported
 * through a common error message.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.fennoria.pf_mst_timeline_fragment.ScreenNameMstUserWIN
import com.fennoria.pf_mst_timeline_fragment.usecase.GetMstEmojiReactionedByUsersUseCase
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class ShowMstEmojiReactionUsersPresenter(private val f: TimelineFragment) {
    private val logger: MyLogger = f.logger

    fun showEmojiReactionUsers(
        status: Status,
        e: EmojiReaction,
        emojiReactionedUsersContainer: EmojiReactionedUsersContainer
    ) {
        f.lifecycleScope.launch {
            // Without a context the coroutine ends quietly, loading and showing nothing.
            val context: Context = f.safeGetContext() ?: return@launch
            try {
                // Reuse the cached list if it was already loaded
                val reactionUsers = emojiReactionedUsersContainer.emojiReactionedUsers
                    ?: CoroutineUtil.progressDialog(context, "Loading users...") {
                        FragmentCoroutineUtil.networkLoading(f) {
                            GetMstEmojiReactionedByUsersUseCase().getEmojiReactionedByUsers(
                                f.tabAccountIdWIN, status.id
                            )
                        }
                    }.also {
                        logger.dd("done, start after logic")
                        // Suspends once so a cancelled scope stops here, before the list is cached
                        // or shown.
                        yield()
                    }.also { emojiReactionedUsersContainer.emojiReactionedUsers = it }
                // Keeps only entries with this reaction's name, e.g. entries named a, b, a give
                // two entries for a.
                val filtered = reactionUsers.filter { it.name == e.name }
                // Entries without an account are dropped, so dialog positions index this list, not
                // the filtered one.
                val users = filtered.mapNotNull { it.account }
                ShowEmojiReactionUsersPresenterDelegate(f)
                    .showEmojiReactionedUsersDialog(e, context, users) {
                        val user = users[it]
                        logger.dd("clicked[$it] user[${user.id}]")
                        ShowMstUserTimelinePresenter(f).showUserTimeline(
                            ScreenNameMstUserWIN(user, f.tabAccountIdWIN.instanceName),
                            true
                        )
                    }
            } catch (e: MastodonException) {
                logger.w(e)
                yield()
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
