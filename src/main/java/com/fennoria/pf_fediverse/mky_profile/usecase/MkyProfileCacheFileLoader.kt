/*
 * Fills a Misskey profile screen from local cache before any network fetch, then decides whether a
 * full reload is needed. After a fixed delay, it waits for the pager's initial database load on
 * the IO dispatcher. It then reads the cached user and, as a side step, any cached relationship.
 * If the tab account changed while this ran, it stops without touching the screen. An empty cache
 * triggers the fragment's reload. A cache hit publishes the user and fetches the relationship
 * through the API if none is set yet.
 */
package com.fennoria.pf_fediverse.mky_profile.usecase

import com.fennoria.core_fediverse.repository.MkyUserRepository
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import com.fennoria.shared_core.util.AccountChangeDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import misskey4j.entity.User

class MkyProfileCacheFileLoader(private val f: MkyProfileFragment, private val mPaneInfo: PaneInfo) {

    private val logger = f.logger

    private fun loadProfileCacheFile(): User? {
        val userRepository = MkyUserRepository(logger, f.tabAccountIdWIN)
        // The cached relationship is posted whatever the user lookup returns, so a relation can
        // reach the view model even when the user is missing.
        return userRepository.getFromLocalCache(f.targetUserId, false).also {
            MkyRelationshipLoaderForProfileFragment
                .loadRelationshipFromCacheFile(f)
                ?.let { relation ->
                    f.viewModel.relation.postValue(relation)
                }
        }
    }

    fun startAsync() {
        val pageTitle = mPaneInfo.getDefaultPageTitleWithSubAccount(f.requireContext()) // tab name
        logger.dd { "[$pageTitle] preparing..., job: ${f.jobStatus}" }

        f.coroutineTarget.launch {
            // The detector is created before the delays and loading, so a switch of accounts
            // during them is caught by the check below.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider) // tab account

            logger.dd { "[$pageTitle] delaying..." }
            delay(300)
            logger.dd { "[$pageTitle] start" }

            val profileCacheFileObject = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                onCancel = { logger.dd { "キャンセルされた" } },
                block = {
                    withContext(Dispatchers.IO) {
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                        // キャッシュファイル先読み
                        loadProfileCacheFile()
                    }
                }
            )

            // アカウントが切り替わっていた場合の対応
            if (accountChangeDetector.isAccountIdChanged()) {
                // Returning here leaves the user and any reload untouched, so stale cache from the
                // old account is never shown.
                return@launch // 止まる
            }

            if (profileCacheFileObject == null) {
                // The reload runs as a separate coroutine after 100 ms rather than inline.
                f.coroutineTarget.launch {
                    delay(100)
                    logger.dd { "[$pageTitle] 自動ロード開始" }
                    f.doReload()
                }
            } else {
                // 先読み分を画面に反映
                f.viewModel.user.value = profileCacheFileObject
                if (f.viewModel.relation.value == null) {
                    // This is reached only when the cache supplied a user but no relationship has
                    // been set in the view model.
                    val relation = MkyRelationshipLoaderForProfileFragment(f, profileCacheFileObject.id).loadRelationshipViaAPI()
                    f.viewModel.relation.postValue(relation)
                }
            }
        }
    }
}
