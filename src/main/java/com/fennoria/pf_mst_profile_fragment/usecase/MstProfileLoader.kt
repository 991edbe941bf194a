/*
 * Fetches the target user's account over the network, for the tab's account, through
 * MstUserDataStore inside FragmentCoroutineUtil.networkLoading. It also passes the pager view
 * model's lastMastodonRequestDelegate along. Callers such as reload paths get the account or null.
 */
package com.fennoria.pf_mst_profile_fragment.usecase

import com.fennoria.core.repository.MstUserDataStore
import com.fennoria.pf_mst_profile_fragment.MstProfileFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import kotlin.coroutines.cancellation.CancellationException

class MstProfileLoader(
    private val f: MstProfileFragment
) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): Account? {
        // Any Throwable other than cancellation is caught, logged and shown as a toast or dialog, so callers receive null
        // instead of an exception.
        return try {
            FragmentCoroutineUtil.networkLoading(f) {
                val targetUserId = f.targetUserId
                MstUserDataStore(logger).fetchAsync(
                    targetUserId,
                    f.tabAccountIdWIN,
                    f.pagerFragmentViewModel.lastMastodonRequestDelegate
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of becoming a null
            // result with an error message.
            throw e
        } catch (e: Throwable) {
            // 例外発生
            logger.ee("catch")
            logger.ee(e)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
            null
        }
    }
}
