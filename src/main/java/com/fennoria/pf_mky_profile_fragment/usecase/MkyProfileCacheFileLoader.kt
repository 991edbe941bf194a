/*
 * Loads a cached Misskey profile for the fragment in a coroutine, after a 300 ms delay and after
 * waiting for the initial database load, using the IO dispatcher. A cached relation found on the
 * way is also posted to the view model. If there is no cached user, a full reload is started.
 * Otherwise the user is stored, and the relationship is fetched from the API if none is known yet.
 * If the account changes while this runs, the result is dropped.
 */
package com.fennoria.pf_mky_profile_fragment.usecase

import com.fennoria.core.repository.MkyUserRepository
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_mky_profile_fragment.MkyProfileFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.entity.User

class MkyProfileCacheFileLoader(
    private val f: MkyProfileFragment,
    private val mPaneInfo: PaneInfo,
) {
    private val logger: MyLogger = f.logger

    fun startAsync() {
        val desc = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$desc] preparing..., job: ${f.jobStatus}")

        f.coroutineTarget.launch {
            val accountProvider = f.accountProvider
            // Created before the delay and the loading, so that an account switch during either
            // one is detected further down.
            val accountChangeDetector = AccountChangeDetector(accountProvider)

            logger.dd("[$desc] delaying...")
            kotlinx.coroutines.delay(300L)

            logger.dd("[$desc] start")
            val pagerFragmentViewModel = f.pagerFragmentViewModel
            val data = FragmentCoroutineUtil.dbLoading(pagerFragmentViewModel,
                { logger.dd("キャンセルされた") },
                {
                    // バックグラウンドスレッドで実行すること
                    withContext(Dispatchers.IO) {
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                        loadProfileCacheFile()
                    }
                }
            )

            // Drops the loaded data if the tab's account changed in the meantime, so that one
            // account's profile never fills another account's view.
            if (accountChangeDetector.isAccountIdChanged) return@launch

            if (data == null) {
                // キャッシュが無いなら自動ロード
                f.coroutineTarget.launch {
                    kotlinx.coroutines.delay(100L)
                    logger.dd("[$desc] 自動ロード開始")
                    f.doReload()
                }
            } else {
                f.viewModel.user.value = data
                // The API is called only when no relation is known, whether from this cache load
                // or from an earlier source.
                if (f.viewModel.relation.value == null) {
                    val relation = MkyRelationshipLoader(f, data.id).loadRelationshipViaAPI()
                    f.viewModel.relation.postValue(relation)
                }
            }
        }
    }

    private fun loadProfileCacheFile(): User? {
        val providedUserId = f.targetUserId
        val user = MkyUserRepository(logger, f.tabAccountIdWIN).getFromLocalCache(providedUserId, false)

        // リレーションもキャッシュがあれば使っておく
        MkyRelationshipLoader.loadRelationshipFromCacheFile(f)?.let {
            f.viewModel.relation.postValue(it)
        }

        return user
    }
}
