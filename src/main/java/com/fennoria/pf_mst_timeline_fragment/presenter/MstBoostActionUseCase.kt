/*
 * Boosts a Mastodon status for one account and turns the outcome into a Result. startAsync runs
 * doBoost on the IO dispatcher inside the fragment's network-loading wrapper. doBoost posts the
 * reblog, collects the response JSON into a map and saves it to the database as an MST_STATUS row.
 * Some TwitterException codes become AlreadyBoosted or Blocked, and every other failure is logged
 * and rethrown.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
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
import twitter4j.TwitterException

class MstBoostActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountIdWIN: AccountIdWIN
) {
    private val logger: MyLogger = f.logger

    enum class Result {
        Boosted,
        AlreadyBoosted,
        Blocked,
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun doBoost(mastodonClient: MastodonClient): Status {
        // The same map instance is handed to collectJsonToByString and then saved, so both must
        // use this one object.
        val map = HashMap<String, String>()
        val status = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/Boost", "postReblog") {
            mastodonClient.statuses
                .postReblog(mStatus.id)
                .collectJsonToByString(map)
                .execute()
        }
        // This runs only after execute returns, so a failed reblog throws before anything is
        // stored.
        f.viewModel.saveToDatabaseForReplaceActionWithRowType(map, RowType.MST_STATUS)
        return status
    }

    suspend fun startAsync(): Result {
        return try {

            logger.dd("start")
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(mAccountIdWIN, logger)
                    doBoost(client)
                }
            }
            logger.dd("done, start after logic")
            // Suspends briefly so a cancelled coroutine stops here instead of returning Boosted.
            yield()

            Result.Boosted
        } catch (e: TwitterException) {
            logger.w(e)
            yield()

            when {
                // Any 403 counts as already boosted, whatever its error code.
                e.statusCode == 403 -> {
                    Result.AlreadyBoosted
                }
                // 136: blocked by the target user
                e.statusCode == 401 && e.errorCode == 136 -> {
                    Result.Blocked
                }
                else -> {
                    throw e
                }
            }
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)
            throw t
        }
    }
}
