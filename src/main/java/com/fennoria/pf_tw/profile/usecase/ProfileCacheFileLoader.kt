/*
 * Reads a cached profile user from a file and then either shows it or falls back to a network
 * reload. startAsync launches on the fragment's coroutine target and waits 300 ms. It then runs
 * loadProfileCacheFile on the IO dispatcher inside the DB-loading wrapper. A cached relationship,
 * if any, is posted to the view model along the way. If the account changed meanwhile the result
 * is dropped; otherwise the user is shown, or a reload starts when nothing usable was cached.
 */
package com.fennoria.pf_tw.profile.usecase

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.profile.TwProfileFragment
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

class ProfileCacheFileLoader(
    internal val f: TwProfileFragment,
    private val mPaneInfo: PaneInfo
) {
    internal val logger: MyLogger = f.logger

    internal fun loadProfileCacheFile(): User? {
        // キャッシュファイル読み込み
        val cacheFileName = f.getProfileCacheFilename(mPaneInfo)
        // A missing filename returns null, which startAsync treats the same as an absent cache and
        // starts a network reload.
        if (cacheFileName == null) {
            logger.dd("cannot get filename")
            return null
        }

        val cacheJson = f.accountCacheFileDataStore.loadAsString(cacheFileName)
        // Null covers both a missing file and an expired one; either way the caller falls back to
        // a reload.
        if (cacheJson == null) {
            logger.dd("キャッシュファイルなしまたは期限切れ[$cacheFileName]")
            return null
        }

        logger.dd("loaded[$cacheFileName]")

        // リレーションも読み込んで View に適用
        RelationshipLoader.loadRelationshipFromCacheFile(f)?.let { relationship ->
            f.viewModel.relationship.postValue(relationship)
        }

        // Userデータ読み込み
        return try {
            TwitterObjectFactory.createUser(cacheJson)
        } catch (e: TwitterException) {
            logger.e(e)
            null
        }
    }

    fun startAsync() {
        val paneTitle = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$paneTitle] preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {
            // Created before the delay and the load, so an account switch during either is caught
            // by the check after loading.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)
            logger.dd("[$paneTitle] delaying...")
            kotlinx.coroutines.delay(300)
            logger.dd("[$paneTitle] start")

            // DB からデータ読み込み
            val user = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                { logger.dd("キャンセルされた") }) {
                withContext(Dispatchers.IO) {
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                    loadProfileCacheFile()
                }
            }

            // When the tab's account changed, the stale result is discarded: no user is set and no
            // reload is started.
            if (accountChangeDetector.isAccountIdChanged()) return@launch

            // 画面に反映
            if (user == null) {
                // データなし=自動的にネットワークアクセス
                f.coroutineTarget.launch {
                    delay(100) // 少し遅らせる
                    logger.dd("[$paneTitle] 自動ロード開始")
                    // Reached when the filename, the cache file or its parsing failed.
                    f.doReload()
                }
            } else {
                // データあり
                f.viewModel.user.value = user

                // relationship が未ロードの場合
                if (f.viewModel.relationship.value == null) {
                    // Only reached when no relationship value is set yet, for instance when the
                    // cache held none; the relationship is then fetched from the API.
                    val relationshipLoader = RelationshipLoader(f, user.id)
                    val relationship = relationshipLoader.loadRelationshipViaAPI()
                    f.viewModel.relationship.postValue(relationship)
                }
            }
        }
    }
}
