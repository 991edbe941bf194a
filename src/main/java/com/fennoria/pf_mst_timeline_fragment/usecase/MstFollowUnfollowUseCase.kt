/*
 * Follows or unfollows a Mastodon user for the given account, then re-reads that user's account
 * and stores its raw JSON in the account cache file. The network work runs on the IO dispatcher
 * inside FragmentCoroutineUtil.networkLoading, and each request goes through the view model's
 * lastMastodonRequestDelegate. The steps run in order: follow or unfollow, a 500 ms pause, the
 * account lookup, then the cache write. Any failure is logged and reported to the fragment, and
 * the call returns null.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account

class MstFollowUnfollowUseCase(
    private val f: PagerFragmentImpl,
    private val mCacheFilename: String
) {
    /**
     * Returns the re-read target Account after the follow or unfollow, or null if any step threw.
     */
    suspend fun startAsync(targetUserId: String, follow: Boolean, accountIdWIN: AccountIdWIN): Account? {
        val logger = f.logger
        logger.dd("start")
        return try {
            val result = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    if (follow) {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "postFollow") {
                            val relationship = mastodonClient.accounts.postFollow(targetUserId).execute()
                            logger.dd("フォロー[$relationship]")
                        }
                    } else {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "postUnFollow") {
                            val relationship = mastodonClient.accounts.postUnFollow(targetUserId).execute()
                            logger.dd("フォロー解除[$relationship]")
                        }
                    }
                    // Waits 500 ms after the follow or unfollow request before the account lookup
                    // is sent.
                    delay(500)
                    // targetユーザの情報を読み込んでキャッシュ
                    val map = hashMapOf<String, String>()
                    val account = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(null, "getAccount") {
                        logger.dd("lookup target user[$targetUserId]")
                        // collectJsonToByString fills map with raw JSON strings, and the cache
                        // step below reads the entry keyed by targetUserId.
                        mastodonClient.accounts.getAccount(targetUserId).collectJsonToByString(map).execute()
                    }
                    // キャッシュに保存
                    val json = map[targetUserId]!!
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, json)
                    account
                }
            }
            logger.dd("done")
            result
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            null
        }
    }
}
