/*
 * Pins or unpins a Mastodon status for one account and returns the status the server sends back.
 * startAsync picks pin or unpin from its flag and runs the request on the IO dispatcher inside the
 * pager view model's network-loading wrapper. Each branch passes a map to collectJsonToByString
 * while executing the request, then saves that map to the database as an MST_STATUS row before
 * returning. Errors are logged and rethrown to the caller.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstPinActionUseCase(
    private val viewModel: TimelineViewModel,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger = viewModel.logger

    data class Result(
        val updatedStatus: Status?,
    )

    /**
     * With pinToot true it pins and otherwise it unpins; the returned Result wraps the status from
     * that request.
     */
    suspend fun startAsync(pinToot: Boolean): Result {
        logger.dd { "start" }
        try {
            val pinned = FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    if (pinToot) {
                        doPinToot(client)
                    } else {
                        doUnpinToot(client)
                    }
                }
            }
            logger.dd { "done, start after logic" }

            // Checks for cancellation after the network work, so a cancelled caller throws
            // CancellationException instead of receiving a Result.
            yield()

            return Result(pinned)
        } catch (e: MastodonException) {
            logger.w(e)
            yield() // 自分のタスクが cancel されているか確認する
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doUnpinToot(client: MastodonClient): Status {
        val jsonObject = HashMap<String, String>()
        val updatedStatus =
            viewModel.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/unpin", "unpinToot") {
                // Uses the boosted status id when the status is a boost, so the original post is
                // the one unpinned.
                client.statuses.postUnpin(mStatus.getBoostedStatusOrStatus().id).collectJsonToByString(jsonObject).executeAndGetValue()
            }

        // データベースにも保存
        viewModel.pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(
            jsonObject, RowType.MST_STATUS
        )
        return updatedStatus
    }

    private suspend fun doPinToot(client: MastodonClient): Status {
        val jsonObject = HashMap<String, String>()
        val updatedStatus =
            viewModel.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/pin", "pinToot") {
                // Same target rule as unpin: a boost pins the original post.
                client.statuses.postPin(mStatus.getBoostedStatusOrStatus().id).collectJsonToByString(jsonObject).executeAndGetValue()
            }

        // データベースにも保存
        viewModel.pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(
            jsonObject, RowType.MST_STATUS
        )
        return updatedStatus
    }
}
