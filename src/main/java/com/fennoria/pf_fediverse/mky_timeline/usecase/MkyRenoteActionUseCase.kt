/*
 * Renotes one Misskey note for an account and writes the created note back to the local timeline
 * database. startAsync runs doRenote on the IO dispatcher inside a network-loading scope and
 * returns Renoted, while every failure is logged and rethrown.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesCreateRequest
import misskey4j.entity.Note
import org.json.JSONObject

class MkyRenoteActionUseCase(
    private val viewModel: TimelineViewModel,
    val mNote: misskey4j.entity.Note,
    val mAccountIdWIN: AccountIdWIN,
    val inChannel: Boolean = false,
) {
    val logger = viewModel.logger

    enum class Result {
        Renoted,
    }

    suspend fun doRenote(misskey: Misskey): Note {
        val createResponse = viewModel.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/Renote", "renote") {
            val builder = NotesCreateRequest.builder()
                .renoteId(mNote.id)
            // A channel id is attached only when an in-channel renote was requested and the source
            // note really has a channel.
            if (inChannel && (mNote.channelId != null)) {
                builder.channelId(mNote.channelId)
            }
            misskey.notes().create(builder.build())
        }
        val createdNote = createResponse.get().createdNote
        val json = JSONObject(createResponse.json)
        val createdNoteJson = json.getString("createdNote")
        // The key is the original note's id and the value is the server's raw createdNote JSON
        // text, so the database update works from the response itself.
        val updateMap = hashMapOf<String, String>(mNote.id to createdNoteJson)
        viewModel.pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(updateMap, RowType.MKY_NOTE) // DBを更新
        return createdNote
    }

    suspend fun startAsync(): Result {
        return try {
            logger.dd { "start" }

            FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)

                    doRenote(misskey)
                }
            }

            logger.dd { "done, start after logic" }
            yield()

            Result.Renoted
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
