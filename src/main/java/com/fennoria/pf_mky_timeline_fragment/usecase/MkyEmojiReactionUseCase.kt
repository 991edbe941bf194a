/*
 * Adds or removes one emoji reaction on a Misskey note for the account given by accountIdWIN.
 * startAsync obtains a Misskey client and runs doReaction on the IO dispatcher inside
 * FragmentCoroutineUtil.networkLoading. doReaction picks the create or delete endpoint from
 * addReaction and wraps the call in withProfile. An ALREADY_REACTED or NOT_REACTED error is
 * swallowed, and every other MisskeyException is rethrown up to startAsync's caller.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.reactions.ReactionsCreateRequest
import misskey4j.api.request.reactions.ReactionsDeleteRequest
import misskey4j.entity.Note

/**
 * Each instance carries one fixed request: the target note, the reaction text and whether to add
 * or remove it.
 */
class MkyEmojiReactionUseCase(
    private val f: MkyTimelineFragment,
    private val note: Note,
    private val emojiName: String,
    private val addReaction: Boolean,
    val accountIdWIN: AccountIdWIN,
) {
    val logger = f.logger

    /**
     * The request always targets the id returned by getRenotedNoteOrNote(), so logs and requests
     * name the same note.
     */
    private suspend fun doReaction(misskey: Misskey) {
        if (addReaction) {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                "/mk/reactionsCreate",
                "reactionsCreate"
            ) {
                try {
                    logger.dd("reactionsCreate, noteId[${note.getRenotedNoteOrNote().id}], emojiName[$emojiName]")
                    misskey.reactions().create(
                        ReactionsCreateRequest.builder()
                            .noteId(note.getRenotedNoteOrNote().id)
                            .reaction(emojiName)
                            .build()
                    )
                } catch (e: MisskeyException) {
                    // A null message gives null == true, which is false, so such an exception is
                    // rethrown rather than swallowed.
                    if (e.message?.contains("ALREADY_REACTED") == true) {
                        // 既にリアクション済みの場合は抑止する（エラーとしない）
                        logger.ii("already reacted")
                        logger.ii("message[${e.message}]")
                        // The user gets a notice, but nothing is thrown, so startAsync still
                        // returns true.
                        f.pagerFragmentViewModel.showSnackbarOrToast(R.string.already_emoji_reactioned)
                    } else {
                        logger.ee(e)
                        logger.ee("message[${e.message}]")
                        throw e
                    }
                }
            }
        } else {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                "/m/reactionsDelete",
                "reactionsDelete"
            ) {
                try {
                    logger.dd("reactionsDelete, noteId[${note.getRenotedNoteOrNote().id}]")
                    misskey.reactions().delete(
                        ReactionsDeleteRequest.builder()
                            .noteId(note.getRenotedNoteOrNote().id)
                            .build()
                    )
                } catch (e: MisskeyException) {
                    // This is the delete-side counterpart of ALREADY_REACTED; it is swallowed
                    // without any user-facing notice.
                    if (e.message?.contains("NOT_REACTED") == true) {
                        // 既に未リアクションの場合は抑止する（エラーとしない）
                        logger.ii("already reacted")
                        logger.ii("message[${e.message}]")
                    } else {
                        logger.ee(e)
                        logger.ee("message[${e.message}]")
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Returns true when the request finishes or its error is swallowed; it never returns false,
     * and every other failure is logged and rethrown.
     */
    suspend fun startAsync(): Boolean {
        logger.dd("start")

        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    doReaction(misskey)
                }
            }

            logger.dd("done, start after logic")
            // yield() throws if this coroutine has been cancelled, and the Throwable branch below
            // logs and rethrows that exception.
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
}
