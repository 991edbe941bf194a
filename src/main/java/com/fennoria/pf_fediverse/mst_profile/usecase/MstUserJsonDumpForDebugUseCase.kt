/*
 * Dumps a Mastodon user's cached profile JSON. When asked, it first fetches the user again to
 * refresh the cache file. The read runs in a network context under the pager's progress dialog,
 * and the text goes to JsonDumpUtil. Any throwable goes to the view model's exception handler.
 */
package com.fennoria.pf_fediverse.mst_profile.usecase

import com.fennoria.core.repository.MstUserDataStore
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.JsonDumpUtil
import jp.quasatro.util.MyLogger

/**
 * Dumps a Mastodon user's cached profile JSON (debug menu of the profile). No file held it;
 * written from ShowMstProfileDebugMenuPresenter's calls, as the Misskey one.
 */
class MstUserJsonDumpForDebugUseCase(private val f: PagerFragmentImpl, private val accountIdWIN: AccountIdWIN) {
    private val logger: MyLogger = f.logger

    fun dump(targetUserId: String, ignoreFileCache: Boolean) {
        // Read before launching, so it throws at once if the fragment is not attached, and the
        // dump later uses this context.
        val context = f.requireContext()

        // ユーザー情報のキャッシュJSONを読み込んでダンプする(ignoreFileCache時は先に再取得する)
        f.coroutineTarget.launch {
            try {
                val result = f.pagerFragmentViewModel.progressDialog("Loading...") {
                    CoroutineUtil.withNetworkContext {
                        // The fetch runs before the read, so the file read below already holds the
                        // fresh data.
                        if (ignoreFileCache) {
                            MstUserDataStore(logger)
                                .fetchAsync(targetUserId, accountIdWIN, f.pagerFragmentViewModel.lastMastodonRequestDelegate)
                        }
                        val filename = CoreProfileUtil.makeMastodonProfileJsonFilename(targetUserId)
                        AccountCacheFileDataStore(accountIdWIN.accountId, filename).loadAsString()
                    }
                }
                // The size is logged with a safe call, so a null result still gets this far and is
                // passed on to the dump.
                logger.dd { "result size[${result?.length}]" }
                JsonDumpUtil.doDump(result, context, logger, targetUserId, false, "", "output_mastodon_user.json")
            } catch (e: Throwable) {
                // Every throwable from the fetch, the read or the dump ends here instead of
                // leaving the coroutine.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
