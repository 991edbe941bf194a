/*
 * Sends or removes a Misskey emoji reaction on a note for the fragment's tab account. Each start
 * method refuses to run while a pager job is active, then launches a coroutine on the fragment's
 * coroutineTarget that runs MkyEmojiReactionUseCase, with a true flag to add and false to remove.
 * On success it shows a snackbar or toast, reloads the note after a delay if the tab account is
 * unchanged, and, when adding, moves the emoji to the top of the picker history. The unread-count
 * signal fires at the end whether the request succeeded, returned false or threw.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.domain.ServiceType
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyEmojiReactionUseCase
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_api.CustomEmojiPickerProvider
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.EmojiReaction
import misskey4j.entity.Note
import org.koin.android.ext.android.inject

/**
 * Holds only the fragment, and reads its view models, account and coroutine scope at call time
 * rather than caching them.
 */
class MkyEmojiReactionPresenter(private val f: MkyTimelineFragment) {
    private val logger = f.logger

    fun startPutEmojiReaction(
        note: Note,
        emojiName: String,
        reloadTargetId: String
    ) {
        //region 多重起動防止

        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            // A second request while a job runs only gets this toast and launches nothing.
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //endregion
        f.coroutineTarget.launch {
            // Captured before the request so a change of tab account during the await can be
            // detected afterwards.
            val accountIdWIN = f.tabAccountIdWIN
            try {
                //region Misskey絵文字リアクション送信
                val useCase = MkyEmojiReactionUseCase(f, note, emojiName, true, accountIdWIN)
                val emojiReactionResult = useCase.startAsync()
                //endregion
                if (emojiReactionResult) {
                    // スナックバー表示
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        accountIdWIN,
                        R.string.emoji_reactioned
                    )

                    // このあとステータスDB更新
                    if (accountIdWIN == f.tabAccountIdWIN) {
                        // Reloads only when the tab still shows the account that reacted, so the
                        // note is not re-fetched under a different account.
                        MkyFragmentReloadNotePresenter(f).startReloadNoteAfterDelaying(
                            reloadTargetId,
                            f.tabAccountIdWIN
                        )
                    } else {
                        logger.dd("別アカウントでの操作なので取得し直さない")
                    }

                    // [絵文字選択] リアクション履歴更新
                    val customEmojiPickerProvider: CustomEmojiPickerProvider by f.inject()
                    // The history update runs on the IO dispatcher.
                    withContext(Dispatchers.IO) {
                        // Shadows emojiName with the text between ':' and '@', passing the whole
                        // name as the last argument; this reduced name is the history key.
                        val emojiName = StringUtil.extractBetweenStringNotNull(emojiName, ":", "@", emojiName)
                        customEmojiPickerProvider.updateEmojiHistoryToTopOrAdd(emojiName, accountIdWIN.instanceName, logger, ServiceType.Misskey)
                    }
                }
            } catch (e: Throwable) {
                // Every Throwable lands here, and the error message is shown only if the fragment
                // is still alive; execution then continues to the unread-count signal.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun startRemoveEmojiReaction(
        note: Note,
        e: EmojiReaction,
        reloadTargetId: String
    ) {
        //region 多重起動防止

        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //endregion
        f.coroutineTarget.launch {
            val accountIdWIN = f.tabAccountIdWIN
            try {
                //region Misskey絵文字リアクション取消
                val useCase = MkyEmojiReactionUseCase(f, note, e.name, false, accountIdWIN)
                val emojiUnreactionResult = useCase.startAsync()
                //endregion
                if (emojiUnreactionResult) {
                    // スナックバー表示
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        accountIdWIN,
                        R.string.emoji_unreactioned
                    )

                    // このあとステータスDB更新
                    if (accountIdWIN == f.tabAccountIdWIN) {
                        // Same account check as when adding; a mismatch only logs.
                        MkyFragmentReloadNotePresenter(f).startReloadNoteAfterDelaying(
                            reloadTargetId,
                            f.tabAccountIdWIN
                        )
                    } else {
                        logger.dd("別アカウントでの操作なので取得し直さない")
                    }
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            // Reached after success, a false result or a caught error alike.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
