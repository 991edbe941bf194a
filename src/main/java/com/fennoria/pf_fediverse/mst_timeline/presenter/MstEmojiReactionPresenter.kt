/*
 * Adds, removes or toggles Mastodon emoji reactions on server announcements and on statuses for
 * the account bound to the pager fragment. Each entry point launches a coroutine on the fragment's
 * coroutineTarget and does the network work on Dispatchers.IO. On success it reports through a
 * snackbar or toast, refreshes the affected data and, when adding, moves the emoji to the top of
 * the picker history. Errors go to the pager view model's handleException, and every launched
 * coroutine ends by calling unreadCountUpdated whether or not the request succeeded.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.widget.Toast
import com.fennoria.core_fediverse.CustomEmojiPickerProvider
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstEmojiReactionUseCase
import com.fennoria.public_resource.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Status
import org.koin.android.ext.android.inject

/**
 * Takes all fragment-side dependencies (activity, view models, account, coroutine scope,
 * injection) from f; viewModel is only used for the use case's view model and for status reloads.
 */
class MstEmojiReactionPresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel,
) {
    /**
     * Read once at construction, so every later log call uses the logger f held at that time.
     */
    private val logger = f.logger

    fun startEmojiReactionForAnnouncement(announcementId: Long, emojiName: String) {
        // With no activity attached, the method returns silently with no toast and no request.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val achievements = f.mainActivityViewModel.mastodonInstanceAnnouncements.value
        // Announcement ids are held as strings, so the Long id is converted before comparing; for
        // example 42L matches id "42".
        val targetAnnouncement = achievements?.find { it.id == announcementId.toString() }
        if (targetAnnouncement == null) {
            logger.ee("targetAnnouncement not found[$announcementId]")
            Toast.makeText(fennoRiaActivity, "announcement not found[$emojiName]", Toast.LENGTH_SHORT).show()
            return
        }
        // Null when nobody has reacted with this emoji yet; null counts as not mine below, so the
        // emoji is added.
        val reaction = targetAnnouncement.reactions.find { it.name == emojiName }
        logger.dd { "reaction=$reaction" }

        f.coroutineTarget.launch {
            // The account is captured once so the request, the message and the history update all
            // target the same account even if the tab switches while suspended.
            val win = f.tabAccountIdWIN
            try {
                withContext(Dispatchers.IO) {
                    val client =
                        Mastodon4jUtil.getMastodonClient(win, logger)
                    // Toggles on the snapshot taken before launch: a reaction already marked me is
                    // deleted, anything else is put.
                    if (reaction?.me == true) {
                        // me なら削除
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/deleteAnnouncementReaction", "deleteAnnouncementReaction") {
                            client.announcements.deleteAnnouncementReaction(announcementId.toString(), emojiName)
                        }
                    } else {
                        // !me なら追加
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/putAnnouncementReaction", "putAnnouncementReaction") {
                            client.announcements.putAnnouncementReaction(announcementId.toString(), emojiName)
                        }
                    }
                }
                // The message is chosen from the same pre-request snapshot, so it names the action
                // just sent.
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    win,
                    if (reaction?.me == true) {
                        R.string.emoji_unreactioned
                    } else {
                        R.string.emoji_reactioned
                    }
                )
                // A suspending 500 ms pause before reloading the announcement list; it does not
                // block the main thread.
                delay(500)
                fennoRiaActivity.mainUseCaseProvider.reloadMastodonAnnouncementsUseCase(fennoRiaActivity)

                // 絵文字選択履歴の更新
                val customEmojiPickerProvider by f.inject<CustomEmojiPickerProvider>()
                // Reached only when the request and the reload did not throw, so history never
                // records a failed reaction.
                withContext(Dispatchers.IO) {
                    customEmojiPickerProvider.updateEmojiHistoryToTopOrAdd(
                        emojiName,
                        win.instanceName,
                        logger,
                        ServiceType.Mastodon
                    )
                }
            } catch (t: Throwable) {
                // Any Throwable from the request, reload or history update lands here, and the
                // rest of the try block is skipped.
                f.pagerFragmentViewModel.handleException(t)
            }
            // Runs after the try/catch, so it fires on success, on failure and on a false result
            // alike.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun startPutEmojiReaction(status: Status, emojiName: String, reloadTargetId: String) {
        // When showToastIfCurrentJobRunning returns true, nothing is launched.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return
        f.coroutineTarget.launch {
            val win = f.tabAccountIdWIN
            try {
                // 絵文字リアクションリクエスト
                val meruc = MstEmojiReactionUseCase(
                    viewModel.pagerFragmentViewModel,
                    status, emojiName, true, win
                )
                // A false result skips the message, the reload and the history update, but not
                // unreadCountUpdated.
                val result = meruc.startAsync()
                if (result) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.emoji_reactioned)

                    // ステータス再取得
                    if (win == f.tabAccountIdWIN) {
                        // Reloads only when the tab still shows the account that reacted; for
                        // another account the reloaded status would not match the change.
                        MstFragmentReloadTootPresenter(viewModel).startReloadStatusAfterDelaying(reloadTargetId, f.tabAccountIdWIN)
                    } else {
                        logger.dd { "別アカウントでの操作なので取得し直さない" }
                    }

                    // 絵文字選択履歴の更新
                    val customEmojiPickerProvider by f.inject<CustomEmojiPickerProvider>()
                    withContext(Dispatchers.IO) {
                        customEmojiPickerProvider.updateEmojiHistoryToTopOrAdd(
                            emojiName,
                            win.instanceName,
                            logger,
                            ServiceType.Mastodon
                        )
                    }
                }
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Mirrors startPutEmojiReaction with the add flag false and e.name as the emoji, but never
     * touches the emoji picker history.
     */
    fun startRemoveEmojiReaction(status: Status, e: EmojiReaction, reloadTargetId: String) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return
        f.coroutineTarget.launch {
            val win = f.tabAccountIdWIN
            try {
                // 絵文字リアクションリムールリクエスト
                val meruc = MstEmojiReactionUseCase(
                    viewModel.pagerFragmentViewModel,
                    status, e.name, false, win
                )
                val result = meruc.startAsync()
                if (result) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.emoji_unreactioned)

                    // ステータス再取得
                    if (win == f.tabAccountIdWIN) {
                        MstFragmentReloadTootPresenter(viewModel).startReloadStatusAfterDelaying(reloadTargetId, f.tabAccountIdWIN)
                    } else {
                        logger.dd { "別アカウントでの操作なので取得し直さない" }
                    }
                }
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
