/*
 * Removes a note from the account's Misskey favorites and reports whether it was removed now or
 * was already not a favorite. startAsync gets a Misskey client for the account and calls
 * doRemoveFavorite on the IO dispatcher, all inside FragmentCoroutineUtil.networkLoading. A
 * MisskeyException whose message contains NOT_FAVORITED becomes AlreadyRemoved. Any other failure
 * is logged and rethrown. doRemoveFavorite profiles the delete call through the pager view model's
 * request delegate.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.favorites.FavoritesDeleteRequest
import misskey4j.entity.Note

class MkyRemoveFavoriteActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Note,
    private val mAccountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                    doRemoveFavorite(misskey)
                }
            }
            logger.dd("done, start after logic")
            // yield() throws if the coroutine was cancelled during the request, so a cancelled
            // caller gets no Removed result.
            yield()
            return Result(ResultType.Removed)
        } catch (e: MisskeyException) {
            logger.w(e)
            yield()
            // The error kind is read only from the message text, and a null message falls through
            // to the rethrow.
            if (e.message?.contains("NOT_FAVORITED") == true) {
                // すでにお気に入りから削除された・状態だった
                return Result(ResultType.AlreadyRemoved)
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    suspend fun doRemoveFavorite(misskey: Misskey) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate
            .withProfile("/mk/deleteFavorite", "deleteFavorite") {
                // For a renote, the favorite belongs to the renoted note, so its id is sent
                // instead of the renote's own id.
                if (mStatus.isRenote) {
                    misskey.favorites().delete(
                        FavoritesDeleteRequest.builder()
                            .noteId(mStatus.getRenotedNoteOrNote().id)
                            .build()
                    )
                } else {
                    misskey.favorites().delete(
                        FavoritesDeleteRequest.builder()
                            .noteId(mStatus.id)
                            .build()
                    )
                }
            }
    }

    /**
     * Callers branch on type to tell a fresh removal from a note that was not a favorite.
     */
    data class Result(val type: ResultType)
    enum class ResultType {
        Removed, AlreadyRemoved
    }
}
