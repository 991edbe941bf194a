/*
 * Shows a cached profile first, then reloads or fills gaps. startAsync launches a coroutine on
 * f.coroutineTarget, waits 300 ms, then reads the account on the IO dispatcher through
 * FragmentCoroutineUtil.dbLoading and loadProfileCacheFile. That read also posts any cached
 * relationship. If the active account changed meanwhile, the result is dropped. With no cached
 * account a full reload runs; otherwise the user is set and a relationship is requested from the
 * API if none is present.
 */
package com.fennoria.pf_mst_profile_fragment.usecase

import com.fennoria.core.repository.MstUserRepository
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_mst_profile_fragment.MstProfileFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Relationship

/**
 * キャッシュファイル読み込み共通ロジック
 */
class MstProfileCacheFileLoader(
    private val f: MstProfileFragment,
    private val mPaneInfo: PaneInfo,
    ) {

    private val logger: MyLogger = f.logger

    // キャッシュファイルからの読み込み
    private fun loadProfileCacheFile(): Account? {
        val targetUserId = f.targetUserId
        val mstUserRepository = MstUserRepository(logger, f.tabAccountIdWIN)
        val data = mstUserRepository.getFromLocalCache(targetUserId)
        // postValue is used because this runs inside withContext(Dispatchers.IO), off the main
        // thread; a null cache result leaves the current relationship untouched.
        val relationship = MstRelationshipLoaderForProfileFragment.loadRelationshipFromCacheFile(f)
        if (relationship != null) {
            f.viewModel.relationship.postValue(relationship)
        }
        return data
    }

    // 自動ロード開始
    fun startAsync() {
        val paneTitle = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$paneTitle] preparing..., job: ${f.jobStatus}")

        // キャッシュデータロードを開始
        f.coroutineTarget.launch {
            // Created before the delays and the load, so the check after loading spans the whole
            // wait.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("[$paneTitle] delaying...")
            delay(300L)
            logger.dd("[$paneTitle] start")

            // DB ロード（キャンセル時はログ出力のみ）
            val data = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                {
                    logger.dd("キャンセルされた")
                },
                {
                    withContext(Dispatchers.IO) {
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                        loadProfileCacheFile()
                    }
                }
            )
            // Stops here so a profile read for one account is not shown after the user switches to
            // another.
            if (accountChangeDetector.isAccountIdChanged()) {
                return@launch
            }

            if (data == null) {
                // キャッシュデータがないときは自動ロード
                f.coroutineTarget.launch {
                    delay(100L)
                    logger.dd("[$paneTitle] 自動ロード開始")
                    f.doReload()
                }
            } else {
                f.viewModel.user.value = data
                // Skips the API call when a relationship is already present, for example one
                // posted from the cache file.
                if (f.viewModel.relationship.value != null) {
                    // OK
                } else {
                    // 関係データロード
                    val relationshipLoader = MstRelationshipLoaderForProfileFragment(f, data.id)
                    val relationship = relationshipLoader.loadRelationshipViaAPI()
                    f.viewModel.relationship.postValue(relationship)
                }
            }
        }
    }
}
