/*
 * Pins or unpins a Misskey note for the given account and returns the user the server sends back.
 * startAsync runs the request under the pager view model's networkLoading helper on the IO
 * dispatcher, builds a client for the account, and then calls the pin or unpin helper. Each helper
 * sends the id from getRenotedNoteOrNote and records the call through lastMisskeyRequestDelegate.
 * Errors are logged and rethrown.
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
import misskey4j.api.request.i.IPinRequest
import misskey4j.api.request.i.IUnpinRequest
import misskey4j.entity.Note
import misskey4j.entity.User

class MkyPinActionUseCase(
    private val f: LegacyTimelineFragment,
    private val note: Note,
    private val mAccountIdWIN: AccountIdWIN
) {
    data class Result(val updatedUser: User?)

    private val logger = f.logger

    /**
     * pinToot true pins and false unpins; a MisskeyException is logged as a warning, any other
     * Throwable as an error, and both are rethrown, so the caller must handle failures.
     */
    suspend fun startAsync(pinToot: Boolean): Result {
        logger.dd { "start" }
        try {
            val updatedUser = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                    if (pinToot) {
                        doPinToot(misskey)
                    } else {
                        doUnpinToot(misskey)
                    }
                }
            }
            logger.dd { "done, start after logic" }
            // yield throws CancellationException if the job was cancelled during the request, so a
            // cancelled caller never gets a Result.
            yield()
            return Result(updatedUser = updatedUser)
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

    // The request is recorded as the last Misskey request for profiling
    private suspend fun doPinToot(misskey: Misskey): User {
        val updatedUser = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/pin", "pinNote") {
            misskey.accounts()
                .pinNote(IPinRequest.builder().noteId(note.getRenotedNoteOrNote().id).build())
                .get()
        }
        // A null response becomes a NullPointerException here, which startAsync's Throwable branch
        // logs and rethrows.
        return updatedUser!!
    }

    /**
     * Works like doPinToot but calls the unpin endpoint and records it under its own profile
     * labels.
     */
    private suspend fun doUnpinToot(misskey: Misskey): User {
        val updatedUser = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/unpin", "unpinNote") {
            misskey.accounts()
                .unpinNote(IUnpinRequest.builder().noteId(note.getRenotedNoteOrNote().id).build())
                .get()
        }
        return updatedUser!!
    }

}
