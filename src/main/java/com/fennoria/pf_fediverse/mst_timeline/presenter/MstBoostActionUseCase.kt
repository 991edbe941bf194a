/*
 * Boosts one Mastodon status for one account and stores the server's response. startAsync runs the
 * request on the IO dispatcher inside the pager view model's network-loading wrapper. doBoost
 * sends the reblog through a delegate labelled with a path and method name, then passes the
 * captured JSON to the pager view model to save with the status row type. Any failure is logged
 * and rethrown.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import java.util.HashMap

class MstBoostActionUseCase(
    private val viewModel: TimelineViewModel,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = viewModel.logger

    enum class Result {
        Boosted,
        AlreadyBoosted,
        Blocked,
    }

    private suspend fun doBoost(client: MastodonClient): Status {
        // Handed to collectJsonToByString for the request and read only in the also block
        // afterwards, so the save sees whatever the request left in it.
        val jsonMap = HashMap<String, String>()
        return viewModel.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/Boost", "postReblog"
        ) {
            client.statuses.postReblog(mStatus.id)
                .collectJsonToByString(jsonMap)
                .executeAndGetValue()
        }.also {
            // Runs only when the request returned without throwing, so a failed boost saves
            // nothing.
            viewModel.pagerFragmentViewModel.saveToDatabaseForReplaceActionWithRowType(
                jsonMap,
                RowType.MST_STATUS
            )
        }
    }

    suspend fun startAsync(): Result {
        try {
            logger.dd { "start" }

            FragmentCoroutineUtil.networkLoading(viewModel.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doBoost(mastodonClient)
                }
            }

            logger.dd { "done, start after logic" }

            // yield checks for cancellation, so a cancelled caller gets a CancellationException
            // here instead of Boosted.
            yield()

            return Result.Boosted
        } catch (e: MastodonException) {

            // Logged only as a warning, then rethrown; every other throwable, cancellation
            // included, reaches the next catch.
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
