/*
 * Loads a Mastodon profile for MstProfileFragment, reading the local cache first and reloading
 * from the network when the cache has nothing. startAsync launches a coroutine on the fragment's
 * coroutineTarget. That coroutine waits, then reads the cached account and stored relationship on
 * Dispatchers.IO inside FragmentCoroutineUtil.dbLoading. If the tab's account changed during the
 * read, it drops the result. A cached user goes into the view model, and a relationship is fetched
 * through MstRelationshipRepository if none is set yet; with no cached user, doReload is scheduled
 * in its own coroutine.
 */
package com.fennoria.pf_fediverse.mst_profile.usecase

import com.fennoria.core_fediverse.repository.MstRelationshipRepository
import com.fennoria.core.repository.MstUserRepository
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mst_profile.MstProfileFragment
import com.fennoria.shared_core.util.AccountChangeDetector
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account

class MstProfileCacheFileLoader(
    private val f: MstProfileFragment,
    private val mPaneInfo: PaneInfo
) {
    private val logger: MyLogger = f.logger

    /**
     * Called on Dispatchers.IO from startAsync, so the relationship is published with postValue
     * instead of assigning value, while the user is returned and set by the caller back in the
     * launching coroutine.
     */
    private fun loadProfileCacheFile(): Account? {
        val targetUserId = f.targetUserId
        val user = MstUserRepository(logger, f.tabAccountIdWIN).getFromLocalCache(targetUserId)

        val relationship = MstRelationshipLoaderForProfileFragment.loadRelationshipFromDB(f)
        if (relationship != null) {
            f.viewModel.relationship.postValue(relationship)
        }
        return user
    }

    fun startAsync() {
        val context = f.requireContext()
        val paneTitle = mPaneInfo.getDefaultPageTitleWithSubAccount(context)
        logger.dd { "[$paneTitle] preparing..., job: ${f.jobStatus}" }

        @Suppress("MoveLambdaOutsideParentheses")
        f.coroutineTarget.launch({
            AccountChangeDetector(f.accountProvider).run {
                logger.dd { "[$paneTitle] delaying..." }
                // This 300 ms pause comes before any database work; delayForInitialDBLoad below
                // adds its own wait on the IO dispatcher.
                delay(300)
                logger.dd { "[$paneTitle] start" }

                val user = FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel, {
                    logger.dd { "キャンセルされた" }
                }, {
                    withContext(Dispatchers.IO) {
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                        loadProfileCacheFile()
                    }
                })

                // isAccountIdChanged comes from the AccountChangeDetector receiver of run; leaving
                // the launch here keeps a profile read for one account from being written after
                // the tab moved to another.
                if (isAccountIdChanged()) return@launch

                if (user != null) {
                    // DBからロードしたデータをセット
                    f.viewModel.user.value = user

                    if (f.viewModel.relationship.value != null) {
                        // nop
                    } else {
                        // 相手との関係性情報を読み込む
                        val repository = MstRelationshipRepository(
                            f.tabAccountIdWIN,
                            user,
                            logger,
                        )
                        val relationship = repository.loadAsyncOrNull(false)
                        if (relationship != null) {
                            f.viewModel.relationship.postValue(relationship)
                        }
                    }
                } else {
                    // ネットワークからロード
                    f.coroutineTarget.launch({
                        // 非同期で
                        delay(100)
                        logger.dd { "[$paneTitle] 自動ロード開始" }
                        f.doReload()
                    })
                }
            }
        })
    }

}
