/*
 * Shows a dialog of the users who reacted to a Misskey note with one emoji. On the first call for
 * a container, it fetches every reaction user of the note over the network behind a progress
 * dialog and stores the result in that container, so later calls skip the request. The list is
 * then narrowed to the chosen emoji, and tapping a user opens their timeline. Any failure is
 * logged and reported with the common error message.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_mky_timeline_fragment.ScreenNameMkyUserWIN
import com.fennoria.pf_mky_timeline_fragment.usecase.GetMkyEmojiReactionedByUsersUseCase
import com.fennoria.pf_mst_timeline_fragment.presenter.EmojiReactionedUsersContainer
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowEmojiReactionUsersPresenterDelegate
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.exception.MastodonException
import misskey4j.entity.Note

class ShowMkyEmojiReactionUsersPresenter(val f: TimelineFragment) {
    private val logger = f.logger

    fun showEmojiReactionUsers(
        note: Note,
        e: EmojiReaction,
        emojiReactionedUsersContainer: EmojiReactionedUsersContainer
    ) {
        f.lifecycleScope.launch {
            // If the fragment has no context, the coroutine ends without a request or a dialog.
            val context = f.safeGetContext() ?: return@launch
            try {
                // 未取得ならAPIで取得してコンテナにキャッシュする
                val users = emojiReactionedUsersContainer.emojiReactionedUsers ?: run {
                    val emojiReactedUsers = CoroutineUtil.progressDialog(context, "Loading users...") {
                        FragmentCoroutineUtil.networkLoading(f) {
                            val cachedEmojiMap = f.viewModel.misskeyCachedEmojiMap
                            GetMkyEmojiReactionedByUsersUseCase().getEmojiReactionedByUsers(
                                f.tabAccountIdWIN,
                                note,
                                cachedEmojiMap,
                            )
                        }
                    }
                    logger.dd("done, start after logic")
                    // Yielding checks for cancellation after the network step, before the result
                    // is cached and the dialog is shown.
                    yield()
                    emojiReactionedUsersContainer.emojiReactionedUsers = emojiReactedUsers
                    emojiReactedUsers
                }

                // Name and domain must both match, so the same shortcode from two instances counts
                // as two different emojis.
                val targetUsers = users.filter { it.name == e.name && it.domain == e.domain }
                // Entries without an account are dropped, and the click index below refers to this
                // filtered list, so accounts[i] matches the row that was tapped.
                val accounts = targetUsers.map { it.account }.filterNotNull()

                // 絵文字へのリアクションユーザー一覧ダイアログの表示
                ShowEmojiReactionUsersPresenterDelegate(f).showEmojiReactionedUsersDialog(
                    e,
                    context,
                    accounts
                ) { i ->
                    val user = accounts[i]
                    logger.dd("clicked[$i] user[${user.id}]")
                    // ユーザーのタイムラインを表示
                    ShowMkyUserTimelinePresenter(f).showUserTimeline(
                        ScreenNameMkyUserWIN(
                            user.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
                            user.id,
                            null
                        ),
                        true,
                    )
                }
            } catch (ex: MastodonException) {
                logger.w(ex)
                // Checks for cancellation again before trying to show an error on the fragment.
                yield()
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, ex)
            } catch (ex: Throwable) {
                logger.ee("catch")
                logger.ee(ex)
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, ex)
            }
        }
    }
}
