/*
 * Adds and removes emoji reactions from a Mastodon timeline fragment, on statuses and on instance
 * announcements. Each public method launches a coroutine on the fragment's coroutineTarget and
 * captures the tab account once at launch. It then sends the change and reports success through
 * the main activity view model before refreshing the affected data. All state comes from the
 * fragment passed in, and every launched coroutine ends by firing unreadCountUpdated, whether it
 * succeeded or caught an error.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.domain.ServiceType
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.usecase.MstEmojiReactionUseCase
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_api.CustomEmojiPickerProvider
import com.fennoria.shared_core.util.Mastodon4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Status
import org.koin.android.ext.android.inject

class MstEmojiReactionPresenter(
    private val f: MstTimelineFragment
) {
    private val logger = f.logger
    fun startPutEmojiReaction(
        status: Status,
        emojiName: String,
        reloadTargetId: String
    ) {
        // When the pager already has a job running, only a toast is shown and no coroutine starts.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        f.coroutineTarget.launch {
            // The account is read once here, so later checks can tell whether the tab switched
            // accounts while the request was in flight.
            val win = f.tabAccountIdWIN
            try {
                val useCase = MstEmojiReactionUseCase(
                    f,
                    status,
                    emojiName,
                    doReaction = true,
                    accountIdWIN = win
                )
                // A false result skips the message, the reload and the history update, but
                // unreadCountUpdated below still fires.
                val result = useCase.startAsync()
                if (result) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.emoji_reactioned)
                    // The status is reloaded only if the tab still shows the same account. A
                    // reaction made under another account would otherwise be fetched into this
                    // account's view.
                    if (win == f.tabAccountIdWIN) { // 別アカウントの変更を自分のに影響させない
                        MstFragmentReloadTootPresenter(f).startReloadStatusAfterDelaying(reloadTargetId, f.tabAccountIdWIN)
                    } else {
                        logger.dd("別アカウントでの操作なので取得し直さない")
                    }
                    // This is a lazy Koin delegate, so the provider is resolved on its first use
                    // inside the IO block.
                    val customEmojiPickerProvider: CustomEmojiPickerProvider by f.inject()
                    withContext(Dispatchers.IO) {
                        // This moves emojiName to the top of the emoji history for the instance of
                        // the account that reacted, or adds it there.
                        customEmojiPickerProvider.updateEmojiHistoryToTopOrAdd(
                            emojiName, win.instanceName, logger, ServiceType.Mastodon
                        )
                    }
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            // This runs after both success and a caught failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
    /**
     * Mirrors startPutEmojiReaction with doReaction = false and the reaction's own name, but it
     * does not touch the emoji history.
     */
    fun startRemoveEmojiReaction(
        status: Status,
        e: EmojiReaction,
        reloadTargetId: String
    ) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        f.coroutineTarget.launch {
            val win = f.tabAccountIdWIN
            try {
                val useCase = MstEmojiReactionUseCase(
                    f,
                    status,
                    e.name,
                    doReaction = false,
                    accountIdWIN = win
                )
                val result = useCase.startAsync()
                if (result) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.emoji_unreactioned)

                    if (win == f.tabAccountIdWIN) { // 別アカウントの変更を自分のに影響させない
                        MstFragmentReloadTootPresenter(f).startReloadStatusAfterDelaying(reloadTargetId, f.tabAccountIdWIN)
                    } else {
                        logger.dd("別アカウントでの操作なので取得し直さない")
                    }
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun startEmojiReactionForAnnouncement(
        announcementId: Long,
        emojiName: String
    ) {
        // Without an activity the method returns without a message.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val targetAnnouncement =
            f
                .mainActivityViewModel
                .mastodonInstanceAnnouncements
                .value
                ?.firstOrNull { it.id == announcementId }
        // If the id is missing from the cached announcements list, or the list is null, no request
        // is sent.
        if (targetAnnouncement == null) {
            logger.ee("targetAnnouncement not found[$announcementId]")
            Toast.makeText(fennoRiaActivity, "announcement not found[$emojiName]", Toast.LENGTH_SHORT).show()
            return
        }
        // This is null when no one has reacted with this emoji yet, and that case is handled the
        // same as a reaction not made by this account.
        val reaction = targetAnnouncement.reactions.firstOrNull { it.name == emojiName }
        logger.dd("reaction=$reaction")
        f.coroutineTarget.launch {
            val win = f.tabAccountIdWIN
            try {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(win, logger)
                    // This toggles the reaction. If me is true the reaction is deleted, and a null
                    // reaction or one with me false leads to a put.
                    if (reaction?.me == true) {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/deleteAnnouncementReaction", "deleteAnnouncementReaction") {
                            client.announcements.deleteAnnouncementReaction(announcementId, emojiName)
                        }
                    } else {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/putAnnouncementReaction", "putAnnouncementReaction") {
                            client.announcements.putAnnouncementReaction(announcementId, emojiName)
                        }
                    }
                }
                // The message is chosen by the same reaction?.me test as the request, so it
                // matches the action that was taken.
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    win,
                    if (reaction?.me == true) {
                        R.string.emoji_unreactioned
                    } else {
                        R.string.emoji_reactioned
                    }
                )
                // Waits 500 ms before re-fetching the announcements.
                delay(500L)
                fennoRiaActivity.getMainUseCaseProvider().reloadMastodonAnnouncementsUseCase(fennoRiaActivity)

                // update custom emoji history
                val customEmojiPickerProvider: CustomEmojiPickerProvider by f.inject()
                // Unlike status removal, the history is updated here for both adding and removing
                // a reaction.
                withContext(Dispatchers.IO) {
                    customEmojiPickerProvider.updateEmojiHistoryToTopOrAdd(
                        emojiName,
                        win.instanceName,
                        logger,
                        ServiceType.Mastodon
                    )
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

}
