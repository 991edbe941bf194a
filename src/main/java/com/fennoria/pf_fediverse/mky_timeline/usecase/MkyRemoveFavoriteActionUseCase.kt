/*
 * Removes a note from the account's Misskey favorites and reports whether it was removed now or
 * was already not a favorite. startAsync runs the request on the IO dispatcher inside the pager
 * fragment's network-loading wrapper, and doRemoveFavorite sends it through a profiling delegate.
 * A MisskeyException whose message contains NOT_FAVORITED becomes AlreadyRemoved; any other
 * failure is logged and rethrown.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.renotedNoteOrNote
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.favorites.FavoritesDeleteRequest
import misskey4j.entity.Note

class MkyRemoveFavoriteActionUseCase(
    private val viewModel: TimelineViewModel,
    private val mStatus: Note,
    private val mAccountIdWIN: AccountIdWIN
) {
    private val logger = viewModel.logger

    enum class ResultType {
        Removed,
        AlreadyRemoved,
    }

    data class Result(val type: ResultType)

    @Throws(Throwable::class)
    private suspend fun doRemoveFavorite(misskey: Misskey) {
        val response = viewModel.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
            "/mk/deleteFavorite",
            "deleteFavorite"
        ) {
            // For a renote, the request names the renoted note's id, so the favorite is removed
            // from the original note and not from the renote wrapper.
            if (mStatus.isRenote) {
                misskey.favorites().delete(
                    FavoritesDeleteRequest.builder().noteId(mStatus.renotedNoteOrNote.id)
                        .build()
                )
            } else {
                misskey.favorites().delete(
                    FavoritesDeleteRequest.builder().noteId(mStatus.id)
                        .build()
                )
            }
        }
    }

    @Throws(Throwable::class)
    suspend fun startAsync(): Result {
        logger.dd { "start" }

        return try {
            // 非同期実行
            FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    // A Misskey client is built for the account on every call, on the IO thread.
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)

                    doRemoveFavorite(misskey)
                }
            }
            logger.dd { "done, start after logic" }

            // yield lets a cancelled caller stop here before a result is returned.
            yield()
            Result(type = ResultType.Removed)
        } catch (e: MisskeyException) {
            // いいねされていない場合は削除済みとして扱う
            logger.w(e)

            yield()
            // A null message counts as no match, so the exception is rethrown.
            if (e.message?.contains("NOT_FAVORITED") == true) {
                Result(type = ResultType.AlreadyRemoved)
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
