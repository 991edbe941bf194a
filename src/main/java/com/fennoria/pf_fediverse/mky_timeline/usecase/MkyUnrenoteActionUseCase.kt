/*
 * Removes one account's renote on Misskey. startAsync runs doUnboost on the IO dispatcher inside
 * the pager fragment's network-loading wrapper. doUnboost sends the unrenote request and then
 * records the timeline row for deletion. Errors are logged and rethrown, not turned into a Result.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NoteUnrenoteRequest
import misskey4j.entity.Note

class MkyUnrenoteActionUseCase(
    private val viewModel: TimelineViewModel,
    val mNote: Note,
    val mAccountIdWIN: AccountIdWIN
) {
    private val logger = viewModel.logger

    suspend fun startAsync(): Result {
        try {
            logger.dd { "start" }

            FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    doUnboost(Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger))
                }
            }

            logger.dd { "done, start after logic" }

            // yield lets a pending cancellation surface before success is reported.
            yield()
            return Result.Unrenoted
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

    private suspend fun doUnboost(misskey: Misskey) {

        viewModel.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/Unrenote", "unrenote") {
            // The request targets the renoted note when mNote wraps one, otherwise mNote itself.
            misskey.notes().unrenote(NoteUnrenoteRequest.builder().noteId(mNote.getRenotedNoteOrNote().id).build())
        }

        // Deletion is keyed by mNote's own id, not the renoted id, and runs only if the request
        // did not throw.
        viewModel.pagerFragmentViewModel.saveToDatabaseForDeleteAction(mNote.id, RowType.MKY_NOTE)
    }

    enum class Result {
        Unrenoted,
        AlreadyUnrenoted,
    }
}
