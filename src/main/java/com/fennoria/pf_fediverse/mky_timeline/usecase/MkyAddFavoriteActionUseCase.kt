/*
 * Adds a Misskey note to the account's favorites and reports whether it was newly favorited or
 * already a favorite. startAsync runs the request on the IO dispatcher inside the pager view
 * model's network-loading wrapper. doAddFavorite then sends a favorites-create request inside the
 * last-request delegate's withProfile block. A MisskeyException whose message contains
 * ALREADY_FAVORITED becomes a result; every other failure is thrown to the caller.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.favorites.FavoritesCreateRequest
import misskey4j.entity.Note

class MkyAddFavoriteActionUseCase(
    private val viewModel: TimelineViewModel,
    private val mStatus: Note,
    private val mAccountIdWIN: AccountIdWIN,
)
{
    /**
     * Only success outcomes are listed here; failures reach the caller as exceptions from
     * startAsync.
     */
    enum class ResultType {
        Favorited,
        AlreadyFavorited,
    }

    data class Result(val type: ResultType)

    private val logger: MyLogger = viewModel.logger

    private suspend fun doAddFavorite(misskey: Misskey) {
        val lastMisskeyRequestDelegate: LastRequestDelegate = viewModel.pagerFragmentViewModel.lastMisskeyRequestDelegate
        lastMisskeyRequestDelegate.withProfile("/mk/createFavorite", "createFavorite") {
            // For a renote, the id comes from getRenotedNoteOrNote instead of the renote's own id.
            if (mStatus.isRenote()) {
                misskey.favorites().create(FavoritesCreateRequest.builder().noteId(mStatus.getRenotedNoteOrNote().id).build())
            } else {
                misskey.favorites().create(FavoritesCreateRequest.builder().noteId(mStatus.id).build())
            }
        }
    }

    suspend fun startAsync(): Result {
        try {
            logger.dd { "start" }
            FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)

                    doAddFavorite(misskey)
                }
            }
            logger.dd { "done, start after logic" }

            // yield throws if the coroutine was cancelled during the request, so a cancelled
            // caller gets no result.
            yield()

            return Result(ResultType.Favorited)
        } catch (e: MisskeyException) {
            logger.w(e)

            yield()

            // an already favorited note is reported as an error by the server
            if (e.message?.contains("ALREADY_FAVORITED") == true) {
                return Result(ResultType.AlreadyFavorited)
            } else {
                // This rethrow leaves the try, so the Throwable handler below does not log it
                // again.
                throw e
            }
        } catch (e: Throwable) {
            // This path covers non-Misskey errors, including cancellation raised by the yield
            // above, which is rethrown unchanged.
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
