/*
 * Debug helper that dumps a Misskey user's cached profile JSON through JsonDumpUtil. dump launches
 * on the fragment's coroutine target and shows a progress dialog. On the network context it
 * optionally refetches the user, then reads the account cache file whose name comes from the
 * target user id. Any failure goes to the view model's exception handler.
 */
package com.fennoria.pf_fediverse.mky_profile.usecase

import com.fennoria.core_fediverse.repository.MkyUserDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger

class MkyUserJsonDumpForDebugUseCase(private val f: PagerFragmentImpl, private val accountIdWIN: AccountIdWIN) {
    private val logger: MyLogger = f.logger

    fun dump(targetUserId: String, reload: Boolean) {
        // Taken before launching, so requireContext runs while the fragment is known to be
        // attached.
        val context = f.requireContext()

        // ユーザー情報のキャッシュJSONを読み込んでダンプする(reload時は先に再取得する)
        f.coroutineTarget.launch {
            try {
                val result = f.pagerFragmentViewModel.progressDialog("Loading...") {
                    CoroutineUtil.withNetworkContext {
                        if (reload) {
                            // The returned user is discarded; the dump always comes from the cache
                            // file read below.
                            MkyUserDataStore(logger)
                                .fetchAsync(
                                    targetUserId,
                                    accountIdWIN,
                                    f.pagerFragmentViewModel.lastMisskeyRequestDelegate,
                                )
                        }
                        val filename = CoreProfileUtil.makeMisskeyProfileJsonFilename(targetUserId)
                        AccountCacheFileDataStore(accountIdWIN.accountId, filename).loadAsString()
                    }
                }
                // The loaded string may be null, in which case the logged size is null.
                logger.dd { "result size[${result?.length}]" }
                JsonDumpUtil.doDump(result, context, logger, targetUserId, false,"", "output_misskey_user.json")
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
