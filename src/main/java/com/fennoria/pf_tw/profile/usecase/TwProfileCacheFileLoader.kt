/*
 * Reads the target user's profile from the cache repository and either shows it or starts a
 * network reload. startAsync waits briefly, then runs the read through
 * FragmentCoroutineUtil.dbLoading on Dispatchers.Default. It discards the result if the account
 * changed during that time. A null result, whether from a missing screen name, a failed read or an
 * empty cache, leads to viewModel.reload().
 */
package com.fennoria.pf_tw.profile.usecase

import com.fennoria.core_tw.repository.TwGraphQLUserByScreenNameRepository
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.profile.TwProfileFragmentViewModel
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.util.AccountChangeDetector
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.User

class TwProfileCacheFileLoader(private val viewModel: TwProfileFragmentViewModel) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel
    private val logger: MyLogger = pagerFragmentViewModel.logger

    private suspend fun loadProfileCacheFile(): User? {
        // Without a screen name there is nothing to look up, so this returns null and startAsync
        // treats it as a cache miss.
        val targetUserScreenName = viewModel.targetUserScreenName ?: return null
        val repository: AbstractCacheFileRepository<User> = TwGraphQLUserByScreenNameRepository(
            pagerFragmentViewModel.tabAccountIdWIN.accountId,
            logger,
            targetUserScreenName,
            pagerFragmentViewModel.lastTwitterRequestDelegate,
        )
        // Any Exception from the read is logged and turned into null, so a failed read also ends
        // in viewModel.reload() instead of propagating.
        return try {
            repository.loadAsync(false)
        } catch (e: Exception) {
            logger.e(e)
            null
        }
    }

    suspend fun startAsync() {
        logger.dd {"preparing..."}

        // アカウント変更検知
        val accountChangeDetector = AccountChangeDetector(
            pagerFragmentViewModel.accountProvider
        )

        // 遅延
        logger.dd {"delaying..."}
        // The AccountChangeDetector is built before this wait, so an account switch during the
        // wait or the load is seen by the check below.
        delay(300)

        logger.dd {"start"}

        val cachedProfile = FragmentCoroutineUtil.dbLoading(
            pagerFragmentViewModel,
            {
                // This first lambda only logs, using the text that marks the load as cancelled.
                logger.dd { "キャンセルされた" }
            },
            {
                withContext(Dispatchers.Default) {
                    // 少し待つ
                    pagerFragmentViewModel.delayForInitialDBLoad(viewModel.mainActivityViewModel)

                    // キャッシュチェック
                    loadProfileCacheFile()
                }
            }
        )

        // 読み込み中にアカウントが変更されていたら何もしない
        if (accountChangeDetector.isAccountIdChanged()) {
            // Returning here skips both the reload and the assignment to viewModel.user.
            return
        }

        // For example, an empty cache gives null here, which calls reload() and goes through
        // TwProfileLoader.
        if (cachedProfile == null) {
            logger.dd{ "自動ロード開始" }
            viewModel.reload()
        } else {
            // 同期的に画面反映
            viewModel.user.value = cachedProfile
        }
    }
}
