/*
 * Shows a user's cached profile JSON for debugging. On the fragment's coroutine scope it
 * optionally fetches the user over the network first, then reads the account's cache file and
 * passes the text to JsonDumpUtil, with a progress dialog shown meanwhile. Any failure in
 * fetching, reading or dumping is caught and shown through the common error toast or dialog.
 */
package com.fennoria.pf_mky_profile_fragment.usecase

import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.repository.MkyUserDataStore
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger

class MkyUserJsonDumpForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    fun dump(targetUserId: String, reload: Boolean) {
        // requireContext runs before the coroutine starts, so it throws right away if the fragment
        // is not attached.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                val jsonText = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        // When reload is false, no request is made and only the existing cache
                        // file is read.
                        if (reload) {
                            MkyUserDataStore(logger).fetchAsync(targetUserId, accountIdWIN, f.pagerFragmentViewModel.lastMisskeyRequestDelegate)
                        }

                        AccountCacheFileDataStore(
                            accountIdWIN.accountId,
                            CoreProfileUtil.makeMisskeyProfileJsonFilename(targetUserId),
                        ).loadAsString()
                    }
                }
                // jsonText may be null, and then the log reads size[null].
                logger.dd("result size[" + jsonText?.length + "]")
                JsonDumpUtil.doDump(jsonText, context, logger, targetUserId, false, "", "output_misskey_user.json")
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }

}
