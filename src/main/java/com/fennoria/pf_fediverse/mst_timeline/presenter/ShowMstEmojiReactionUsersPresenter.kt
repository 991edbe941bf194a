/*
 * Shows the accounts that reacted to a status with one tapped emoji reaction, then opens the
 * timeline of an account picked from that list. The work runs in a coroutine on the fragment's
 * lifecycle scope. The first call fetches every reaction on the status behind a progress dialog
 * and stores the result in the caller's container. Later calls with the same container reuse that
 * stored list. Any error is passed to the view model's exception handler.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mst_timeline.ScreenNameMstUserWIN
import com.fennoria.pf_fediverse.mst_timeline.usecase.GetMstEmojiReactionedByUsersUseCase
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Status

class ShowMstEmojiReactionUsersPresenter(
    val f: PagerFragmentImpl
) {
    private val logger = f.logger

    fun showEmojiReactionUsers(
        status: Status,
        e: EmojiReaction,
        emojiReactionedUsersContainer: EmojiReactionedUsersContainer
    ) {
        f.lifecycleScope.launch {
            // Without a context, nothing is loaded or shown.
            val context = f.safeGetContext() ?: return@launch
            try {
                // すでに取得済みなら再利用
                var emojiReactionedUsers = emojiReactionedUsersContainer.emojiReactionedUsers
                // Only a null cache triggers a fetch, so a cached empty list is reused and gives
                // an empty dialog.
                if (emojiReactionedUsers == null) {
                    //----------------------------------------------------------------------
                    // プログレス付き処理の開始
                    //----------------------------------------------------------------------
                    // プログレス表示を出して IO タスクを実行する
                    emojiReactionedUsers = f.pagerFragmentViewModel.progressDialog(
                        "Loading users...",
                    ) {
                        FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                            GetMstEmojiReactionedByUsersUseCase().getEmojiReactionedByUsers(
                                f.tabAccountIdWIN,
                                status.id,
                            )
                        }
                    }
                    //----------------------------------------------------------------------
                    // プログレス付き処理の終了
                    //----------------------------------------------------------------------
                    logger.dd { "done, start after logic" }
                    // yield checks for cancellation before the result is cached; a cancellation
                    // here is thrown and reaches the catch below.
                    yield()

                    emojiReactionedUsersContainer.emojiReactionedUsers = emojiReactionedUsers
                }

                // タップされたリアクションでフィルタリング
                val emojiReactionedUsersFiltered = emojiReactionedUsers.filter {
                    // The cached list covers all reactions on the status; matching by name keeps
                    // only entries for the tapped emoji.
                    it.name == e.name
                }

                // 表示用のアカウントリスト生成
                val ids = emojiReactionedUsersFiltered.mapNotNull { it.account }

                // リスト表示時の処理
                val showEmojiReactionUsersPresenterDelegate = ShowEmojiReactionUsersPresenterDelegate(f)
                // The click index points into ids, which already excludes reactions without an
                // account, so it lines up with the shown rows.
                showEmojiReactionUsersPresenterDelegate.showEmojiReactionedUsersDialog(e, context, ids) { index: Int ->
                    logger.dd { "clicked[$index] user[${ids[index].id}]" }

                    // ユーザー タイムライン(モーダル)
                    val showMstUserTimelinePresenter = ShowMstUserTimelinePresenter(f)
                    showMstUserTimelinePresenter.showUserTimeline(
                        ScreenNameMstUserWIN(
                            ids[index],
                            f.tabAccountIdWIN.instanceName
                        ),
                        withCheck = true
                    )
                }
            } catch (e: Throwable) {
                // This also receives cancellation exceptions, since Throwable is caught.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
