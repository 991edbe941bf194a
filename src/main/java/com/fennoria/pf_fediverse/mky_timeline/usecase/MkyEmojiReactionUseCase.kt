/*
 * Adds or removes one emoji reaction on a Misskey note for a given account, on behalf of a
 * timeline fragment. startAsync runs the work inside the view model's network-loading helper on
 * the IO dispatcher, builds a Misskey client for the account, then hands it to doReaction.
 * doReaction sends a create or delete request through the view model's request-profiling delegate.
 * Server errors meaning the reaction already exists or is already absent are swallowed, and every
 * other failure is logged and passed back up to the caller.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.reactions.ReactionsCreateRequest
import misskey4j.api.request.reactions.ReactionsDeleteRequest
import misskey4j.entity.Note

class MkyEmojiReactionUseCase(
    private val f: MkyTimelineFragment,
    private val note: Note,
    private val emojiName: String,
    private val addReaction: Boolean,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    /**
     * Returns true once the request finishes or a benign duplicate error has been swallowed; any
     * other failure is rethrown instead of returning false, so callers must catch. The yield calls
     * give a cancellation check before returning or rethrowing.
     */
    suspend fun startAsync(): Boolean {
        logger.dd { "start" }
        try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel, block = {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    doReaction(misskey)
                }
            })
            logger.dd { "done, start after logic" }
            yield()
            return true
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

    private suspend fun doReaction(misskey: Misskey) {
        // addReaction picks the endpoint: true sends a create request carrying emojiName, false
        // sends a delete that carries only the note id, so emojiName plays no part on that path.
        if (addReaction) {
            f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/reactionsCreate", "reactionsCreate") {
                try {
                    // The id comes from getRenotedNoteOrNote() in both the log line and the
                    // request, so they always name the same note.
                    logger.dd { "reactionsCreate, noteId[${note.getRenotedNoteOrNote().id}], emojiName[${emojiName}]" }
                    misskey.reactions()
                        .create(
                            ReactionsCreateRequest.builder()
                                .noteId(note.getRenotedNoteOrNote().id)
                                .reaction(emojiName).build()
                        )
                } catch (e: MisskeyException) {
                    // The check is a substring match on the exception message; a repeated reaction
                    // only shows the user a notice, and startAsync still returns true.
                    if (e.message?.contains("ALREADY_REACTED") == true) {
                        logger.ii("already reacted")
                        logger.ii("message[${e.message}]")
                        f.pagerFragmentViewModel.showSnackbarOrToast(R.string.already_emoji_reactioned)
                    } else {
                        logger.ee(e)
                        logger.ee("message[${e.message}]")
                        throw e // 再送出
                    }
                }
            }
        } else {
            f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/m/reactionsDelete", "reactionsDelete") {
                try {
                    logger.dd { "reactionsDelete, noteId[${note.getRenotedNoteOrNote().id}]" }
                    misskey.reactions()
                        .delete(ReactionsDeleteRequest.builder().noteId(note.getRenotedNoteOrNote().id).build())
                } catch (e: MisskeyException) {
                    // A delete for a reaction that is not there is likewise treated as done, but
                    // without any notice to the user.
                    if (e.message?.contains("NOT_REACTED") == true) {
                        logger.ii("already reacted")
                        logger.ii("message[${e.message}]")
                    } else {
                        logger.ee(e)
                        logger.ee("message[${e.message}]")
                        throw e // 再送出
                    }
                }
            }
        }
    }
}
