package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

/**
 * Removes the current account's boost of a status on the server, then marks the row deleted in the
 * local database; the caller gets a Result that tells a fresh unboost apart from one the server
 * reports as already gone.
 */
class MstUnboostActionUseCase(
    private val f: TimelineFragment,
    val mStatus: Status,
    val mAccountIdWIN: AccountIdWIN
) {
    /**
     * Both values mean the boost no longer exists, so callers can treat either as success;
     * failures arrive as thrown exceptions instead.
     */
    enum class Result {
        Unboosted, // ブースト解除成功
        AlreadyUnboosted,   // 既にブースト解除済み（解除しようとしたが、ブースト解除済みエラーが返ってきた）
    }

    private val logger = f.logger

    /**
     * Runs the network call on Dispatchers.IO inside the fragment's network-loading wrapper, then
     * yields so cancellation is honoured before returning Unboosted.
     */
    suspend fun startAsync(): Result {
        try {
            logger.dd("start")
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doUnboost(client)
                }
            }
            logger.dd("done, start after logic")
            yield()
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            // A not-found reply means the boost is already gone, so it is returned as
            // AlreadyUnboosted rather than thrown.
            if (e.resourceNotFound()) {
                // 等価の削除済みエラーが返ってきているので、ブースト解除済みの場合に相当する
                // なので成功とみなす
                logger.dd("削除済みなので成功とみなす")
                return Result.AlreadyUnboosted
            }
            // Any other Mastodon error is rethrown from here and is not logged again by the
            // Throwable branch below.
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
        return Result.Unboosted
    }

    /**
     * Returns the status the server sent back; the database update runs only if the request did
     * not throw.
     */
    private suspend fun doUnboost(client: MastodonClient): Status {
        val profile = "/m/Boost"
        val logTag = "postReblog"
        val status = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            profile,
            logTag
        ) {
            // If mStatus is itself a boost, the request uses the boosted status's id, not the
            // wrapper's id.
            client.statuses.postUnreblog(getBoostedStatusOrStatus(mStatus).id).execute()
        }
        // ブースト解除できたのでブースト解除済みにする
        f.viewModel.saveToDatabaseForDeleteActionWithRowType(mStatus.id, RowType.MST_STATUS)
        return status
    }
}
