/*
 * Follows or unfollows a Mastodon account on a background thread, then re-reads that account and
 * stores its raw JSON in the fragment's account cache. startAsync sends the follow or unfollow
 * request and waits half a second. It then fetches the account, collecting its JSON into a map
 * keyed by id, writes that JSON under mCacheFilename and returns the fetched Account. Any failure
 * along the way goes to the view model's exception handler and yields null.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import java.util.HashMap

class MstFollowUnfollowUseCase(
    val f: PagerFragmentImpl,
    val mCacheFilename: String
) {

    /**
     * Returns the fetched Account on success. On any Throwable, including one from the cache
     * write, it returns null instead of rethrowing.
     */
    suspend fun startAsync(
        targetUserId: String,
        follow: Boolean,
        accountIdWIN: AccountIdWIN
    ): Account? {
        val logger = f.logger
        logger.dd { "start" }
        return try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                // Worker Thread
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
                    if (follow) {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(null, "postFollow") {
                            val status = client.accounts.postFollow(targetUserId).execute()
                            logger.dd { "フォロー完了[" + status.value + "]" }
                            status
                        }
                    } else {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(null, "postUnFollow") {
                            val status = client.accounts.postUnFollow(targetUserId).execute()
                            logger.dd { "フォロー解除完了[" + status.value + "]" }
                            status
                        }
                    }

                    delay(500) // 間を空ける

                    // フォロー済みになったかどうかの確認と最新のUserObject取得
                    val resultMap = HashMap<String, String>()
                    val user = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "getAccount") {
                        logger.dd { "lookup target user[$targetUserId]" }

                        var call = client.accounts.getAccount(targetUserId)
                        // collectJsonToByString fills resultMap as the call runs, and the cached
                        // JSON is read back from it by targetUserId.
                        call = call.collectJsonToByString(resultMap)
                        call.executeAndGetValue()
                    }
                    // If no JSON was recorded under targetUserId, the !! below throws and the
                    // catch turns the whole call into null.
                    val userJson = resultMap[targetUserId]

                    //キャッシュに保存
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, userJson!!)
                    user
                }
            }.also {
                logger.dd { "done" }
            }
        } catch (e: Throwable) {
            f.pagerFragmentViewModel.handleException(e)
            null
        }
    }
}
