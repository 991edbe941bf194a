/*
 * Renotes a Misskey note for one account and swaps the renoted note's timeline row for the new
 * note. startAsync runs doRenote on the IO dispatcher inside the fragment's network-loading
 * helper. doRenote sends a create request carrying only the renote id, then saves the raw
 * createdNote JSON keyed by the original id. Failures are logged and rethrown.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesCreateRequest
import misskey4j.api.response.notes.NotesCreateResponse
import misskey4j.entity.Note
import org.json.JSONObject

class MkyRenoteActionUseCase(
    private val f: TimelineFragment,
    val mNote: Note,
    val mAccountIdWIN: AccountIdWIN
) {
    val logger = f.logger

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun doRenote(misskey: Misskey): Note {
        val response = f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
            "/mk/Renote", "renote"
        ) {
            val request = NotesCreateRequest.builder()
                .renoteId(mNote.id)
                .build()
            misskey.notes().create(request)
        }
        val result = response.get() as NotesCreateResponse
        val createdNote = result.createdNote

        val originalJson = JSONObject(response.json)
        // The created note is taken as a JSON string from the raw response; org.json throws
        // JSONException if the key is absent.
        val createdNoteJsonStr: String = originalJson.getString("createdNote")

        // Replace the original note's row with the created note's JSON
        val observer = HashMap<String, String>()
        observer[mNote.id] = createdNoteJsonStr
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(observer, RowType.MKY_NOTE)
        return createdNote
    }

    /**
     * Only one value exists, so any failure reaches the caller as an exception.
     */
    enum class Result {
        Renoted,
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                    doRenote(misskey)
                }
            }

            logger.dd("done, start after logic")
            // If the coroutine was cancelled, yield throws CancellationException, which the
            // Throwable branch logs and rethrows.
            yield()

            return Result.Renoted
        } catch (e: MisskeyException) {
            logger.w(e)
            // Misskey errors are logged only as warnings before rethrowing.
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
