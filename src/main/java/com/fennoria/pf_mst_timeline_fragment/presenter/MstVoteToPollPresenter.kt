/*
 * Lets the user choose poll options in a dialog and submits the vote. showSelectionDialog renders
 * each option with emoji images, tracks choices in a BooleanArray, and on OK hands the chosen
 * indexes to startVote. startVote launches a coroutine on the fragment, and doVoteAsync runs
 * doVote on Dispatchers.Default with a client for the tab account. Whether the vote succeeds or
 * fails, startVote then schedules a reload of the status and signals an unread-count update.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.DialogInterface
import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Poll
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstVoteToPollPresenter(private val f: MstTimelineFragment) {
    val logger = f.logger

    /**
     * Runs the vote request inside withProfile under a path and method label. pollId must parse as
     * a Long; otherwise toLong throws, and startVote reports that through the common error
     * handler.
     */
    private suspend fun doVote(
        client: MastodonClient,
        pollId: String,
        checkedIndexes: List<Int>
    ) =
        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/vote",
            "postPollsVotes"
        ) {
            val pollsReq = client.statuses.postPollsVotes(pollId.toLong(), checkedIndexes)
            pollsReq.execute()
        }

    private fun startVote(status: Status, poll: Poll, checkedIndexes: List<Int>) {
        f.coroutineTarget.launch {
            // The account is read once before suspending, so the success message names the account
            // the vote was sent with, while the reload below reads f.tabAccountIdWIN again.
            val window = f.tabAccountIdWIN
            try {
                doVoteAsync(window, poll, checkedIndexes)
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    window,
                    R.string.voted
                )
            } catch (e: Throwable) {
                // An HTTP 422 (Unprocessable Entity) response gets a fixed message instead of the
                // generic one; every other failure goes to the common handler.
                if (e is MastodonException && e.code == 422) {
                    ShowExceptionMessagePresenter.showErrorMessage(
                        f.requireContext(),
                        "投票済みのようです",
                        true
                    )
                } else {
                    FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
                }
            }

            // 投票後に状態を再反映
            MstFragmentReloadTootPresenter(f).startReloadStatusAfterDelaying(
                status.id,
                f.tabAccountIdWIN
            )

            // 未読数更新の通知
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    private suspend fun doVoteAsync(
        accountIdWIN: AccountIdWIN,
        poll: Poll,
        checkedIndexes: List<Int>
    ): Poll {
        try {
            logger.dd("start")
            val updatedPoll = FragmentCoroutineUtil.networkLoading(f) {
                // Client creation and the blocking execute call both run on Dispatchers.Default,
                // off the caller's dispatcher.
                withContext(Dispatchers.Default) {
                    val twitterApi = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    doVote(twitterApi, poll.id, checkedIndexes)
                }
            }

            logger.dd("done, start after logic")
            // If the coroutine was cancelled during the request, yield throws here before the poll
            // is returned.
            yield()

            return updatedPoll
        } catch (e: MastodonException) {
            // MastodonException is logged as a warning and rethrown unchanged, so startVote can
            // still read its code.
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    /**
     * 投票場所選択ダイアログ
     */
    fun showSelectionDialog(rowStatus: Status, status: Status) {
        val poll = status.poll
        // Without a poll no dialog is shown.
        if (poll == null) {
            logger.ee("no polls")
            return
        }

        // Emoji対応
        val emojiImageGetterWithRedrawLogic =
            EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
                // 再描画は行わない
            }

        val context = safeGetContext(f) ?: return
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(R.string.choose_where_to_vote)
        // One flag per option, in option order; a flag's index is exactly the option index sent to
        // the server.
        val checked = BooleanArray(poll.options.size)
        val itemsList = poll.options.map {
            val title = it.title
            val builder = SpannableStringBuilder(title)
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                builder, f.emojiHelper, emojiImageGetterWithRedrawLogic,
                poll.emojis.map { emoji -> emoji.toTPEmoji }, EmojiSizeType.Body
            )
            builder
        }
        val items = itemsList.toTypedArray()
        if (poll.multiple) {
            // A null initial array means no option starts checked. For example, with three options
            // and the first and third ticked, checked becomes [true, false, true].
            dialogBuilder.setMultiChoiceItems(items, null) { dialog: DialogInterface, which: Int, isChecked: Boolean -> checked[which] = isChecked }
        } else {
            // -1 preselects nothing. Clearing every flag before setting the tapped one keeps at
            // most one flag true in single-choice mode.
            dialogBuilder.setSingleChoiceItems(items, -1) { dialog: DialogInterface, which: Int ->
                for (i in checked.indices) {
                    checked[i] = false
                }
                checked[which] = true
            }
        }
        // Collects the indexes of true flags, so [true, false, true] gives [0, 2].
        dialogBuilder.setPositiveButton(R.string.common_ok) { dialog: DialogInterface?, which: Int ->
            val checkedIndexes = checked.indices
                .filter { checked[it] }
            logger.dd("checked: " + checked.joinToString())
            logger.dd("checkedIndexes: " + checkedIndexes.joinToString())
            // With nothing selected, the dialog closes and no request is sent.
            if (checkedIndexes.isEmpty()) {
                logger.ww("no checked")
                return@setPositiveButton
            }
            // rowStatus is the status that is reloaded afterwards, while the poll comes from status.
            startVote(rowStatus, poll, checkedIndexes)
        }

        // A null listener makes Cancel only dismiss the dialog.
        dialogBuilder.setNegativeButton(R.string.common_cancel, null)
        dialogBuilder.show()
    }
}
