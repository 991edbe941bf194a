/*
 * Loads the main account's Twitter no-retweets ID list through the repository held by
 * AppCacheTwitter, unless the account is unauthenticated or the data is already loaded and no
 * reload is forced.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core_tw.AppCacheTwitter
import kotlinx.coroutines.delay

class AutoLoadNoRetweetsIdsUseCase(private val tp: FennoRiaInterface) {
    private val logger by lazy { tp.logger }

    suspend fun loadAsync(force: Boolean) {
        val accountId = tp.accountProvider.mainAccountId

        if (accountId.isDefaultAccountId) {
            logger.dd { "未認証なので実行しない" }
            return
        }

        logger.dd { "start: account[$accountId], forceReload[$force]" }
        val repository = AppCacheTwitter.getTwNoRetweetsIdsRepository(accountId)
        if (repository.isLoaded && !force) {
            logger.dd { "既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)" }
            return
        }
        delay(200)
        // The result is only logged, so callers get no success flag, unlike the other auto-load
        // use cases.
        val result = repository.loadAsync(force)
        logger.dd { "loaded[$result]" }
    }
}
