/*
 * Loads the main account's Mastodon instance info through MstInstanceInfoRepository, skipping
 * unauthenticated accounts, and skipping cached data that has not expired unless a reload is
 * forced.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.shared_core.repository.MstInstanceInfoRepository
import kotlinx.coroutines.delay

class AutoLoadMastodonInstanceInfoUseCase(private val tp: FennoRiaInterface) {
    private val logger by lazy { tp.logger }

    /**
     * Returns false for the default account or when the load yields null, and true when the cache
     * is still valid or a result was loaded.
     */
    suspend fun loadAsync(force: Boolean): Boolean {
        val accountIdWIN = tp.accountProvider.mainAccountIdWIN

        if (accountIdWIN.isDefaultAccountId) {
            logger.dd { "未認証なので実行しない" }
            return false
        }

        val instanceName = accountIdWIN.instanceName
        logger.dd { "start: account[$accountIdWIN] => instance[$instanceName]" }
        val repository = MstInstanceInfoRepository(logger, accountIdWIN.instanceName)
        if (!repository.expired && !force) {
            logger.dd { "期限内なので取得不要" }
            // キャッシュが有効期間内で強制リロードではない場合は何もしない
            return true
        }
        delay(200)
        val result = repository.loadAsyncOrNull(force)
        logger.dd { "loaded[${result?.title}]" }
        return (result != null)
    }
}
