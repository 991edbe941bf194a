/*
 * Pins or unpins a Mastodon status for one account and stores the server's reply. startAsync runs
 * the request on the IO dispatcher inside FragmentCoroutineUtil.networkLoading, choosing doPinToot
 * or doUnpinToot by its flag. Each helper sends the id from getBoostedStatusOrStatus, collects the
 * response JSON into a map, saves it as an MST_STATUS row and returns the parsed status. Failures
 * are logged and rethrown to the caller.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

/**
 * Pin/Unpin toot for Mastodon
 */
class MstPinActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    data class Result(
        val updatedStatus: Status?,
    )

    /**
     * Returns a Result holding the status from the chosen request; pinToot true pins, false
     * unpins.
     */
    suspend fun startAsync(pinToot: Boolean): Result {
        try {
            logger.dd("start")
            val status = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    if (pinToot) {
                        doPinToot(client)
                    } else {
                        doUnpinToot(client)
                    }
                }
            }
            logger.dd("done, start after logic")
            // yield checks for cancellation before the result reaches the caller.
            yield()
            return Result(status)
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private suspend fun doPinToot(client: MastodonClient): Status {
        // Passed to collectJsonToByString before execute and then to the database save, which runs
        // only if the request returned without throwing.
        val jsonByString = HashMap<String, String>()
        // The block's return value becomes status; "/m/pin" and "pinToot" are the labels
        // withProfile receives.
        val status = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/pin",
            "pinToot",
        ) {
            client.statuses
                .postPin(mStatus.getBoostedStatusOrStatus().id)
                .collectJsonToByString(jsonByString)
                .execute()
        }
        val rowType = RowType.MST_STATUS
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(jsonByString, rowType)
        return status
    }

    private suspend fun doUnpinToot(client: MastodonClient): Status {
        val jsonByString = HashMap<String, String>()
        // Same flow as doPinToot, differing only in postUnpin and the labels.
        val status = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
            "/m/unpin",
            "unpinToot",
        ) {
            client.statuses
                .postUnpin(mStatus.getBoostedStatusOrStatus().id)
                .collectJsonToByString(jsonByString)
                .execute()
        }
        val rowType = RowType.MST_STATUS
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(jsonByString, rowType)
        return status
    }
}
