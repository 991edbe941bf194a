/*
 * Shows a dialog for choosing options in a status's poll, then sends the vote in a coroutine tied
 * to the fragment. showSelectionDialog builds the option labels, with custom emoji drawn as image
 * spans, and tracks the choices in a BooleanArray. On OK it turns that array into option indexes
 * and passes them to startVote. startVote runs doVoteAsync, which calls doVote on the IO
 * dispatcher. Whatever the outcome, startVote then reports it, schedules a status reload and
 * signals an unread-count update.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.domain.AccountIdWIN
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Poll
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstVoteToPollPresenter(
    private val f: MstTimelineFragment
) {

    private val logger = f.logger

    /**
     * The request runs inside withProfile under the labels shown. pollId is parsed with toLong, so
     * an id that is not numeric throws NumberFormatException before any request is sent.
     */
    internal suspend fun doVote(client: MastodonClient, pollId: String, checkedIndexes: List<Int>): Poll {
        return f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/vote",
            "postPollsVotes"
        ) {
            client.statuses.postPollsVotes(pollId.toLong(), checkedIndexes).executeAndGetValue()
        }
    }

    private suspend fun doVoteAsync(win: AccountIdWIN, poll: Poll, checkedIndexes: List<Int>)
            : Poll
    {
        logger.dd { "start" }
        try {
            val result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    doVote(Mastodon4jUtil.getMastodonClient(win, logger), poll.id, checkedIndexes)
                }
            }
            logger.dd { "done, start after logic" }

            // 他のコルーチンに処理を譲る
            yield()
            return result
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private fun startVote(status: Status, poll: Poll, checkedIndexes: List<Int>) {
        f.coroutineTarget.launch {
            val win = f.tabAccountIdWIN
            try {
                doVoteAsync(win, poll, checkedIndexes)
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.voted)
            } catch (e: Throwable) {
                // An HTTP 422 response is shown as a message saying the poll appears to be voted
                // on already. Every other failure goes to handleException.
                if (e is MastodonException && e.code == 422) {
                    ShowExceptionMessagePresenter.showErrorMessage(f.requireContext(), "投票済みのようです", true)
                } else {
                    f.pagerFragmentViewModel.handleException(e)
                }
            }

            // This runs whether the vote succeeded or failed, so the poll is reloaded either way.
            // It reloads rowStatus, the status passed first to showSelectionDialog, while the poll
            // itself comes from the second status.
            MstFragmentReloadTootPresenter(f.viewModel).startReloadStatusAfterDelaying(
                status.id,
                f.tabAccountIdWIN
            )
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    // 選択ダイアログを出す
    fun showSelectionDialog(rowStatus: Status, status: Status) {
        val poll = status.poll
        if (poll == null) {
            logger.ee("no polls")
            return
        }
        // The redraw callback is empty, so nothing is refreshed here when an emoji image finishes
        // loading.
        val emojiGetter = EmojiImageGetterWithRedrawLogic(
            f.requireActivity()
        ) {}

        // When no context is available, the method returns without showing a dialog.
        val context = f.safeGetContext() ?: return
        val alertBuilder = AlertDialog.Builder(context).apply {
            setTitle(R.string.choose_where_to_vote)
        }

        val items = poll.options.map {
            SpannableStringBuilder(it.title).apply {
                CoreEmojiUtil.replaceTPEmojiToImageSpan(
                    this,
                    f.emojiHelper,
                    emojiGetter,
                    poll.emojis.map { emoji -> emoji.toTPEmoji },
                    EmojiSizeType.Body
                )
            }
        }.toTypedArray()

        // Positions match poll.options and items, so the indexes sent line up with the poll's
        // options. For example, with options A, B and C and only B and C ticked, checked is
        // [false, true, true] and checkedIndexes becomes [1, 2].
        val checked = BooleanArray(poll.options.size)
        if (poll.multiple) {
            // 複数選択
            alertBuilder.setMultiChoiceItems(items, null) { _, i, isChecked ->
                checked[i] = isChecked
            }
        } else {
            // 1つだけ選択
            alertBuilder.setSingleChoiceItems(items, -1) { _, i ->
                checked.indices.forEach { checked[it] = false }
                checked[i] = true
            }
        }
        alertBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
            val checkedIndexes = mutableListOf<Int>()
            checked.forEachIndexed { index, b ->
                if (b) checkedIndexes.add(index)
            }
            logger.dd { "checked: ${checked.joinToString()}" }
            logger.dd { "checkedIndexes: ${checkedIndexes.joinToString()}" }

            // If OK is pressed with nothing selected, the dialog closes and no vote is sent.
            if (checkedIndexes.isEmpty()) {
                logger.ww("no checked")
                return@setPositiveButton
            }

            // 投票する
            startVote(rowStatus, poll, checkedIndexes)
        }
        // Cancel has no listener, so it only closes the dialog.
        alertBuilder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)

        // データがあるときは選択肢を表示するダイアログを出す
        alertBuilder.show()
    }
}
