/*
 * Removes one note from a Misskey clip for the given account and reports success as a Result.
 * startAsync builds the client on the IO dispatcher inside the fragment's network-loading wrapper
 * and calls doRemoveNoteFromClip. Every failure is logged and rethrown to the caller.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.entity.Note

class MkyRemoveNoteFromClipActionUseCase(
    private val f: TimelineFragment,
    private val note: Note,
    private val clipId: String,
    private val accountIdWIN: AccountIdWIN
) {
    private val logger = f.logger
    data class Result(
        val type: ResultType
    )
    /**
     * Removed is the only value, so any normal return means the removal call finished.
     */
    enum class ResultType {
        Removed,
    }

    private suspend fun doRemoveNoteFromClip(misskey: Misskey) {
        // The request runs inside withProfile under these two labels, and its return value is
        // discarded.
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/removeClip", "removeClip") {
            misskey.clips().removeNote(clipId, note.id)
        }
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {

            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    doRemoveNoteFromClip(misskey)
                }
            }

            logger.dd("done, start after logic")
            // yield throws CancellationException if the coroutine was cancelled during the
            // request, so a cancelled caller never receives Removed.
            yield()

            return Result(ResultType.Removed)
        } catch (e: MisskeyException) {
            logger.w(e)
            yield()
            throw e  // 再throw
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e  // 再throw
        }

    }
}
