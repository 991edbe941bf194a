/*
 * Loads the block user-id list for the main account through its cached repository and only logs
 * the result. It stops early when no account is set, or when the repository is already loaded and
 * no forced reload is asked.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core_tw.AppCacheTwitter
import kotlinx.coroutines.delay

class AutoLoadBlocksUserIdsUseCase(
    private val tp: FennoRiaInterface
) {
    private val logger by lazy { tp.logger }

    suspend fun loadAsync(forceReload: Boolean) {
        // アカウント未設定なら抜ける
        val account = tp.accountProvider.mainAccountId
        if (account.isDefaultAccountId()) {
            logger.dd { "未認証なので実行しない" }
            return
        }
        logger.dd { "start: account[$account], forceReload[$forceReload]" }

        // データ取得
        val repo = AppCacheTwitter.getTwBlocksUserIdsRepository(account)
        // A forced reload skips this check, so a repository that is already loaded is fetched
        // again.
        if (repo.isLoaded() && !forceReload) {
            // データはすでにある, 画面復帰時などを想定し, 通信しない
            logger.dd { "既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)" }
            return
        }

        delay(200L)

        val loaded = repo.loadAsync(forceReload)
        logger.dd { "loaded[$loaded]" }
    }
}
