/*
 * Adds or removes a Misskey emoji reaction on a note as the fragment's tab account, then reports
 * the result and refreshes related state. Each entry point returns at once if the pager view model
 * reports a running job, otherwise launches a coroutine that runs MkyEmojiReactionUseCase. On
 * success it shows a message and schedules a delayed note reload only if the tab still has the
 * same account. Adding also moves the emoji to the top of the picker history for that instance.
 * The unread-count update fires afterwards in every case, including failures.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.core_fediverse.CustomEmojiPickerProvider
import com.fennoria.domain.ServiceType
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyEmojiReactionUseCase
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.EmojiReaction
import misskey4j.entity.Note
import org.koin.android.ext.android.get

class MkyEmojiReactionPresenter(private val f: MkyTimelineFragment) {
    private val logger: MyLogger = f.logger

    fun startPutEmojiReaction(
        note: Note,
        emojiName: String,
        reloadTargetId: String,
    ) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        f.coroutineTarget.launch {
            // The account is captured once at launch so that the request, the message and the
            // history entry all use it, even if the tab's account changes while the call is
            // suspended.
            val win = f.tabAccountIdWIN

            try {
                val result = MkyEmojiReactionUseCase(
                    f, note,
                    emojiName = emojiName,
                    addReaction = true,
                    accountIdWIN = win,
                ).startAsync()

                // A false result skips the message, reload and history update without any error
                // handling; only a thrown exception reaches handleException.
                if (result) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.emoji_reactioned)

                    // ステータス再取得
                    if (win == f.tabAccountIdWIN) {
                        MkyFragmentReloadNotePresenter(f).startReloadNoteAfterDelaying(reloadTargetId, f.tabAccountIdWIN)
                    } else {
                        logger.dd { "別アカウントでの操作なので取得し直さない" }
                    }

                    // 絵文字利用回数
                    val customEmojiPickerProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { f.get<CustomEmojiPickerProvider>() }
                    // The history update runs on the IO dispatcher, away from the coroutine's own
                    // context.
                    withContext(Dispatchers.IO) {
                        // Shadows the parameter with the part between ':' and '@', passing the
                        // full name as the fallback argument, so history stays keyed per instance
                        // name.
                        val emojiName = StringUtil.extractBetweenStringNotNull(emojiName, ":", "@", emojiName)
                        customEmojiPickerProvider.updateEmojiHistoryToTopOrAdd(
                            emojiName,
                            win.instanceName,
                            logger,
                            ServiceType.Misskey
                        )
                    }
                }
            } catch (e: Throwable) {
                // After handling, execution falls through to the unread-count update below.
                f.pagerFragmentViewModel.handleException(e)
            }

            // 通知の更新
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun startRemoveEmojiReaction(
        note: Note,
        e: EmojiReaction,
        reloadTargetId: String,
    ) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        f.coroutineTarget.launch {
            val win = f.tabAccountIdWIN

            try {
                // Removal passes the reaction's name unchanged and does not touch the emoji
                // history.
                val result = MkyEmojiReactionUseCase(
                    f,
                    note,
                    emojiName = e.name,
                    addReaction = false,
                    accountIdWIN = win
                ).startAsync()

                if (result) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.emoji_unreactioned)

                    // ステータス再取得
                    if (win == f.tabAccountIdWIN) {
                        MkyFragmentReloadNotePresenter(f).startReloadNoteAfterDelaying(reloadTargetId, f.tabAccountIdWIN)
                    } else {
                        logger.dd { "別アカウントでの操作なので取得し直さない" }
                    }
                }
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }

            // 通知の更新
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
