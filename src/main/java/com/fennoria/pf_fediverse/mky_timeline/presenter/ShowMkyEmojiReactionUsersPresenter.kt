/*
 * Shows which users reacted to a Misskey note with one particular emoji. The full reaction list
 * for the note is fetched once behind a progress dialog and stored in the caller's container. Each
 * later call reuses that list and only filters it again. Tapping a user in the resulting dialog
 * opens that user's timeline.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_timeline.ScreenNameMkyUserWIN
import com.fennoria.pf_fediverse.mky_timeline.usecase.GetMkyEmojiReactionedByUsersUseCase
import com.fennoria.pf_fediverse.mst_timeline.presenter.EmojiReactionedUsersContainer
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowEmojiReactionUsersPresenterDelegate
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import mastodon4j.api.entity.EmojiReaction
import misskey4j.entity.Note

class ShowMkyEmojiReactionUsersPresenter(private val f: LegacyTimelineFragment) {
    private val logger = f.logger
    fun showEmojiReactionUsers(
        note: Note,
        e: EmojiReaction,
        emojiReactionedUsersContainer: EmojiReactionedUsersContainer
    ) {
        // Runs in the fragment's lifecycle scope, so the work is cancelled along with the
        // fragment.
        f.lifecycleScope.launch {
            // If the fragment has no context, the coroutine ends silently and shows nothing.
            val context = f.safeGetContext() ?: return@launch

            try {
                // The container caches reactions for every emoji on the note, not just e. The
                // first tap on any emoji fetches them all, and later taps skip the network and
                // only filter by emoji.
                val list = if (emojiReactionedUsersContainer.emojiReactionedUsers == null) {
                    val users = f.pagerFragmentViewModel.progressDialog(
                        "Loading users..."
                    ) {
                        FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                            // call API
                            GetMkyEmojiReactionedByUsersUseCase().getEmojiReactionedByUsers(
                                f.tabAccountIdWIN,
                                note,
                                f.viewModel.misskeyCachedEmojiMap ?: emptyMap()
                            )
                        }
                    }

                    logger.dd { "done, start after logic" }
                    // Gives a cancelled coroutine a chance to stop here, before the fetched list
                    // is written into the container.
                    yield()

                    emojiReactionedUsersContainer.emojiReactionedUsers = users
                    users
                } else {
                    emojiReactionedUsersContainer.emojiReactionedUsers!!
                }

                // name と domain が一致するものだけ表示する
                val filteredList = list.filter { it.name == e.name && it.domain == e.domain }

                // アカウント情報のあるものだけ取り出す
                val users = filteredList.mapNotNull { it.account }

                val presenterDelegate = ShowEmojiReactionUsersPresenterDelegate(f)
                // The index i given to the click callback refers to the users list built above, so
                // that list's order must match the order of the dialog's rows.
                presenterDelegate.showEmojiReactionedUsersDialog(e, context, users) { i ->
                    val user = users[i]

                    logger.dd { "clicked[$i] user[${user.id}]" }

                    // ユーザーのTLを開く
                    ShowMkyUserTimelinePresenter(f).showUserTimeline(
                        ScreenNameMkyUserWIN(
                            user.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
                            user.id,
                            null
                        ),
                        true
                    )
                }
            } catch (e: Throwable) {
                // Failures of any kind, including network errors from the fetch, go to the view
                // model's exception handler instead of propagating.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
