/*
 * Favorites a Misskey note on behalf of an account while the fragment shows network loading, with
 * the API call running on the IO dispatcher. startAsync resolves a Misskey instance for the
 * account and calls doAddFavorite, which sends the create request inside
 * lastMisskeyRequestDelegate.withProfile. A normal return maps to Favorited. A MisskeyException
 * whose message contains ALREADY_FAVORITED maps to AlreadyFavorited. Every other throwable,
 * including cancellation, is logged and rethrown.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.renotedNoteOrNote
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.favorites.FavoritesCreateRequest
import misskey4j.entity.Note

class MkyAddFavoriteActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Note,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    suspend fun startAsync() = try {
        logger.dd("start")
        FragmentCoroutineUtil.networkLoading(f) {
            withContext(Dispatchers.IO) {
                val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                doAddFavorite(misskey)
            }
        }
        logger.dd("done, start after logic")
        // let other coroutines run before returning the result
        yield()
        Result(ResultType.Favorited)
    } catch (e: MisskeyException) {
        logger.w(e)
        // Yields before choosing the outcome, as the success path does, so other coroutines get a
        // turn before the caller resumes.
        yield()
        // The match is on message text, so a null message or any other server error is rethrown
        // instead of being reported as AlreadyFavorited.
        if (e.message?.contains("ALREADY_FAVORITED") == true) {
            Result(ResultType.AlreadyFavorited)
        } else {
            throw e
        }
    } catch (e: Throwable) {
        logger.ee("catch")
        logger.ee(e)
        throw e
    }

    data class Result (
        val type: ResultType
    )
    enum class ResultType {
        Favorited, AlreadyFavorited
    }

    private suspend fun doAddFavorite(misskey: Misskey) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
            "/mk/createFavorite", "createFavorite"
        ) {
            // For a renote, the favorite targets the wrapped note's id rather than the renote
            // itself; otherwise the status's own id is used.
            misskey.favorites().create (
                FavoritesCreateRequest.builder().noteId(
                    if (mStatus.isRenote) mStatus.renotedNoteOrNote.id else mStatus.id
                ).build()
            )
        }
    }
}
