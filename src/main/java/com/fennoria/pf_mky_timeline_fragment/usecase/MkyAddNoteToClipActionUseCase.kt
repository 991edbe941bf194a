/*
 * Adds one note to a Misskey clip for the given account and returns Added only if the request
 * completes without throwing. The request runs on the IO dispatcher inside the fragment's
 * network-loading wrapper and is recorded through the pager view model's request profile; any
 * failure is logged and rethrown.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.entity.Note

class MkyAddNoteToClipActionUseCase(
    private val f: TimelineFragment,
    private val note: Note,
    private val clipId: String,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    enum class ResultType {
        Added
    }

    data class Result(
        val type: ResultType,
    )

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    doAddNoteFromClip(misskey)
                }
            }
            logger.dd("done, start after logic")
            // yield throws if the coroutine was cancelled, so a cancelled caller never receives
            // Added.
            yield()
        } catch (e: MisskeyException) {
            logger.w(e)
            // If the coroutine was cancelled, yield throws a cancellation exception here instead
            // of rethrowing the Misskey error.
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }

        return Result(ResultType.Added)

    }

    private suspend fun doAddNoteFromClip(misskey: Misskey) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/addClip", "addClip") {
            // The id comes from getRenotedNoteOrNote rather than straight from note.
            misskey.clips().addNote(clipId, note.getRenotedNoteOrNote().id)
        }
    }
}
