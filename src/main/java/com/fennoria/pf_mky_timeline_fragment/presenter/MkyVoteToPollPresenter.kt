/*
 * Shows a poll's choices in a single-choice dialog, with custom emoji drawn as image spans, and
 * casts a vote for the picked choice. The OK button turns the checked flags into a list of indexes
 * and passes it to startVote, which launches a coroutine on the fragment. doVoteAsync wraps the
 * request in the fragment's network-loading helper, and doVote sends it under a recorded profile
 * label. After a success or a caught failure, the note is reloaded after a delay and the
 * unread-count event fires.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.mst_core.MkyUtil
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.safeGetContext
import df.d1_2
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.polls.PollsVoteRequest
import misskey4j.entity.Note

class MkyVoteToPollPresenter(private val f: MkyTimelineFragment) {
    private val logger = f.logger

    /**
     * Sends the choice indexes as an int array in one polls vote request, run inside withProfile
     * with the labels "/mk/vote" and "pollsVote".
     */
    private suspend fun doVote(misskey: Misskey, noteId: String, checkedIndexes: List<Int>) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
            "/mk/vote", "pollsVote"
        ) {
            misskey.polls().pollsVote(
                PollsVoteRequest.builder()
                    .noteId(noteId)
                    .choice(checkedIndexes.toIntArray())
                    .build()
            )
        }
    }

    private suspend fun doVoteAsync(win: AccountIdWIN, note: Note, checkedIndexes: List<Int>) {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                // Both building the client and sending the vote run in the context returned by
                // d1_2.a(), inside the loading wrapper.
                withContext(d1_2.a()) {
                    val misskeyInstance = Misskey4jUtil.getMisskeyInstance(win, logger)
                    doVote(misskeyInstance, note.id, checkedIndexes)
                }
            }
            logger.dd("done, start after logic")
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

    private fun startVote(reloadTargetId: String, note: Note, checkedIndexes: List<Int>) {
        f.coroutineTarget.launch {
            // The account is read once here, so the request and the success message use the same
            // account.
            val win = f.tabAccountIdWIN
            try {
                doVoteAsync(win, note, checkedIndexes)
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    win,
                    R.string.voted
                )
            } catch (e: Throwable) {
                // A server error whose message contains ALREADY_VOTED gets its own message; any
                // other failure goes to showCommonErrorMessageIfFragmentAlive.
                if (e is MisskeyException
                    && e.message?.contains("ALREADY_VOTED") == true
                ) {
                    ShowExceptionMessagePresenter.showErrorMessage(
                        f.requireContext(),
                        "投票済みのようです",
                        true
                    )
                } else {
                    FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
                }
            }
            // The catch does not rethrow, so this reload runs after both success and failure.
            MkyFragmentReloadNotePresenter(f).startReloadNoteAfterDelaying(reloadTargetId, f.tabAccountIdWIN)
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun showSelectionDialog(reloadTargetId: String, note: Note) {
        val poll = note.poll
        // A note without a poll has nothing to vote on, so no dialog is built.
        if (poll == null) {
            logger.ee("no polls")
            return
        }

        val activity = f.requireActivity()
        val imageGetterForBody = EmojiImageGetterWithRedrawLogic(activity) {

        }

        val context = safeGetContext(f) ?: return
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.choose_where_to_vote)
        // Holds one flag per choice; index i matches both poll.choices[i] and dialog item i.
        val checked = BooleanArray(poll.choices.size)
        // Emoji in each choice text are resolved from the note's emojis and, when the fragment
        // exposes a view model, its cached emoji map, then replaced with body-size image spans.
        val items = poll.choices.map { vote ->
            val ssb = SpannableStringBuilder(vote.text)
            val fragment = f as? TimelineFragmentInterface
            val viewModel = fragment?.getViewModel()
            val emojiCache = viewModel?.misskeyCachedEmojiMap
            val tpEmojis = MkyUtil.convertToTPEmojis(ssb.toString(), note.emojis, emojiCache)
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                ssb,
                f.emojiHelper,
                imageGetterForBody,
                tpEmojis,
                EmojiSizeType.Body
            )
            ssb
        }
        // The -1 means no item starts selected, so pressing OK without a tap leaves every flag
        // false.
        builder.setSingleChoiceItems(items.toTypedArray(), -1) { _, which ->
            checked.indices.forEach { // 一旦全部未チェックにする
                checked[it] = false
            }
            checked[which] = true
        }
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            // Indexのリストを生成
            val checkedIndexes = checked.toTypedArray().mapIndexedNotNull { index, b -> if (b) index else null }
            logger.dd("checked: " + checked.joinToString())
            logger.dd("checkedIndexes: " + checkedIndexes.joinToString())
            // Pressing OK with nothing picked closes the dialog without voting.
            if (checkedIndexes.isEmpty()) {
                logger.ww("no checked")
                return@setPositiveButton
            }
            startVote(reloadTargetId, note, checkedIndexes)
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        builder.show()
    }
}
