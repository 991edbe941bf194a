/*
 * Cancels an account's renote of a Misskey note. startAsync shows the fragment's network-loading
 * state, switches to the d1_2.a() context, obtains a Misskey client for the account, and runs
 * doUnboost. On success it returns Unrenoted; any failure is logged and rethrown to the caller.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import df.d1_2
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NoteUnrenoteRequest
import misskey4j.entity.Note

class MkyUnrenoteActionUseCase(
    private val f: TimelineFragment,
    private val mNote: Note,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    /**
     * The server request uses the renoted note's id, or the note's own id when it is not a renote.
     * The local row is keyed by mNote.id, the renote itself. The database step runs only after the
     * request returns without throwing.
     */
    private suspend fun doUnboost(misskey: Misskey) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/Unrenote", "unrenote") {
            misskey.notes().unrenote(
                NoteUnrenoteRequest.builder().noteId(mNote.getRenotedNoteOrNote().id).build()
            )
        }
        f.viewModel.saveToDatabaseForDeleteActionWithRowType(mNote.id, RowType.MKY_NOTE)
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            // 通信中表示
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(d1_2.a()) {
                    // 非同期処理
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                    doUnboost(misskey)
                }
            }
            logger.dd("done, start after logic")

            // yield lets a cancelled caller stop here, by throwing CancellationException, before a
            // result is returned.
            yield()
            return Result.Unrenoted
        } catch (e: MisskeyException) {
            // エラー
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            // その他のエラー
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    enum class Result {
        Unrenoted,
        AlreadyUnrenoted,
    }
}
