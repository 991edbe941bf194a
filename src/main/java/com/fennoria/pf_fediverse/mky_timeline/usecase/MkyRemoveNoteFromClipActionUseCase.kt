/*
 * Removes one note from a Misskey clip for a given account and reports success with a Result
 * value. startAsync gets a Misskey instance on the IO dispatcher under the view model's network
 * loading wrapper, then calls doRemoveNoteFromClip, which sends the request inside a profiled
 * section.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.entity.Note

class MkyRemoveNoteFromClipActionUseCase(
    private val f: LegacyTimelineFragment,
    val note: Note,
    val clipId: String,
    val accountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    enum class ResultType {
        Removed,
    }

    data class Result(val type: ResultType)

    /**
     * Sends only the clip removal request and returns nothing, so any failure comes back as a
     * thrown exception.
     */
    private suspend fun doRemoveNoteFromClip(misskey: Misskey) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/removeClip", "removeClip") {
            misskey.clips().removeNote(clipId, note.id)
        }
    }

    /**
     * Returns Removed only when the request finishes without throwing; MisskeyException is logged
     * as a warning, anything else as an error, and both are thrown again to the caller.
     */
    suspend fun startAsync(): Result {
        logger.dd { "start" }
        try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                // Getting the instance and sending the request both stay off the calling thread.
                withContext(Dispatchers.IO) {
                    // Misskey インスタンス取得
                    val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    doRemoveNoteFromClip(misskeyInstance)
                }
            }
            logger.dd { "done, start after logic" }
            yield()

            return Result(ResultType.Removed)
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
