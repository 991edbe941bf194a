/*
 * Lets the user vote on a note's poll. A dialog lists the poll choices with custom emoji drawn as
 * images, and confirming it starts a vote coroutine. That coroutine sends the vote on the IO
 * dispatcher for the fragment's tab account, then shows a success message or routes the error.
 * Whatever the outcome, it then schedules a note reload and signals that unread counts were
 * updated.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.DialogInterface
import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.polls.PollsVoteRequest
import misskey4j.entity.Note
import misskey4j.entity.share.Response
import com.fennoria.common.R as CommonR

class MkyVoteToPollPresenter(private val f: MkyTimelineFragment) {

    /**
     * Borrowed from the fragment, so entries from this presenter appear in the fragment's log.
     */
    private val logger: MyLogger = f.logger

    /**
     * Sends the selected choice indexes as an int array with the note id, wrapped in the view
     * model's request delegate under the given labels.
     */
    private suspend fun doVote(
        misskey: Misskey,
        noteId: String,
        checkedIndexes: List<Int>
    ) {
        val response: Response<Void> = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/vote", "pollsVote") {
            misskey.polls().pollsVote(
                PollsVoteRequest.builder()
                    .noteId(noteId)
                    .choice(checkedIndexes.toIntArray())
                    .build()
            )
        }
    }

    /**
     * Errors are logged and rethrown rather than handled here. A MisskeyException is logged as a
     * warning and any other throwable as an error, so startVote decides what the user sees.
     */
    private suspend fun doVoteAsync(accountIdWIN: AccountIdWIN, note: Note, checkedIndexes: List<Int>) {
        logger.dd { "start" }
        try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                // The Misskey instance is built and the request is sent off the main thread,
                // inside the fragment's network-loading wrapper.
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    doVote(
                        misskey,
                        note.id,
                        checkedIndexes
                    )
                }
            }
            logger.dd { "done, start after logic" }
            // Acts as a cancellation point after the network call, so a cancelled coroutine stops
            // before the caller shows the success message.
            yield()
        } catch (e: MisskeyException) {
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private fun startVote(
        reloadTargetId: String,
        note: Note,
        checkedIndexes: List<Int>
    ) {
        f.coroutineTarget.launch {
            // Read once, so the vote and the success message use the same account; the later
            // reload reads the tab account again.
            val posterAccountIdWIN = f.tabAccountIdWIN
            try {
                doVoteAsync(posterAccountIdWIN, note, checkedIndexes)
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    posterAccountIdWIN,
                    R.string.voted
                )
            } catch (e: Throwable) {
                // An already-voted poll gets a dedicated message, other errors go to the common handler
                var handled = false
                if (e is MisskeyException) {
                    val msg = e.message
                    // Only a message containing ALREADY_VOTED gets the fixed message; a null
                    // message or any other text falls through to handleException.
                    if (msg != null && msg.contains("ALREADY_VOTED")) {
                        handled = true
                        ShowExceptionMessagePresenter.showErrorMessage(f.requireContext(), "投票済みのようです", true)
                    }
                }
                if (!handled) {
                    f.pagerFragmentViewModel.handleException(e)
                }
            }
            // Sits outside the try, so the note is reloaded after a failed vote as well as after a
            // successful one.
            MkyFragmentReloadNotePresenter(f).startReloadNoteAfterDelaying(reloadTargetId, f.tabAccountIdWIN)

            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Returns without showing anything when the note has no poll or the fragment has no context.
     */
    fun showSelectionDialog(reloadTargetId: String, note: Note) {
        val poll = note.poll
        if (poll == null) {
            logger.ee("no polls")
            return
        }

        val misskeyCachedEmojiMap = f.viewModel?.misskeyCachedEmojiMap

        val emojiImageGetterWithRedraw = EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
            // no event
        }

        val context = f.safeGetContext() ?: return
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.choose_where_to_vote)

        // チェックリスト
        val checked = BooleanArray(poll.choices.size)

        // Maps choices in order, so a dialog item's position equals the poll choice index sent to
        // the server.
        val items = poll.choices.map { choice ->
            val body = choice.text

            // spannable化
            val spannableStringBuilder = SpannableStringBuilder(body)
            val tpEmojis = MkyUtil.convertToTPEmojis(
                spannableStringBuilder.toString(),
                note.emojis,
                misskeyCachedEmojiMap
            )
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                spannableStringBuilder,
                f.emojiHelper,
                emojiImageGetterWithRedraw,
                tpEmojis,
                EmojiSizeType.Body
            )
            spannableStringBuilder as CharSequence
        }.toTypedArray()

        // The initial position of -1 leaves nothing selected. The listener clears every flag
        // before setting the tapped one, so at most one entry is true.
        builder.setSingleChoiceItems(
            items,
            -1,
            DialogInterface.OnClickListener { _, which ->
                for (i in checked.indices) {
                    checked[i] = false
                }
                checked[which] = true
            }
        )

        // Collects the positions flagged true. For example, tapping the third item gives [2];
        // pressing OK with nothing tapped gives an empty list, which only logs a warning and sends
        // no vote.
        builder.setPositiveButton(CommonR.string.common_ok) { _, _ ->
            val checkedIndexes = checked.toList().mapIndexedNotNull { index, b ->
                if (b) index else null
            }
            logger.dd { "checked: ${checked.joinToString()}" }
            logger.dd { "checkedIndexes: ${checkedIndexes.joinToString()}" }
            if (checkedIndexes.isEmpty()) {
                logger.ww("no checked")
            } else {
                startVote(
                    reloadTargetId,
                    note,
                    checkedIndexes
                )
            }
        }
        // A null listener means Cancel just dismisses the dialog without voting.
        builder.setNegativeButton(CommonR.string.common_cancel, null)
        builder.show()
    }
}
