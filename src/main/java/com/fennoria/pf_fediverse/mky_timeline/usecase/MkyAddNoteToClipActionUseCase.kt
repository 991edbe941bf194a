/*
 * Adds a note to a Misskey clip for the given account. startAsync shows network loading through
 * FragmentCoroutineUtil.networkLoading and builds the Misskey client on Dispatchers.Default. It
 * then calls doAddNoteFromClip, which records the request under the "/mk/addClip" profile. The
 * note is passed through getRenotedNoteOrNote before its id is sent.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.entity.Note

internal class MkyAddNoteToClipActionUseCase(
    private val f: LegacyTimelineFragment,
    private val note: Note,
    private val clipId: String,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger = f.logger

    internal data class Result(val type: ResultType) {
    }

    /**
     * Added is the only value, because failures are rethrown rather than returned as a Result.
     */
    internal enum class ResultType {
        Added,
    }

    @Throws(Throwable::class)
    suspend fun startAsync(): Result {
        logger.dd { "start" }
        return try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.Default) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

                    doAddNoteFromClip(misskey)
                }
            }
            logger.dd { "done, start after logic" }
            // If the job was cancelled while the request ran, yield throws CancellationException
            // here instead of returning Added.
            yield() // CancellationException
            Result(ResultType.Added)
        } catch (e: MisskeyException) {
            logger.w(e)
            // Checks for cancellation before rethrowing, so a cancelled job ends with
            // CancellationException rather than the MisskeyException.
            yield() // CancellationException
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doAddNoteFromClip(misskey: Misskey) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
            "/mk/addClip",
            "addClip",
        ) {
            val updateNote = getRenotedNoteOrNote(note)
            misskey.clips().addNote(clipId, updateNote.id)
        }
    }
}
