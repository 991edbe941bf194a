/*
 * Restores a pane's saved user lists from a JSON cache file into the lists fragment, or starts a
 * network refresh when there is no usable cache. startAsync launches a coroutine on the fragment's
 * scope, waits briefly, then parses the cache off the main thread through
 * loadUserListsFromFileCache. Parsed lists are added to the fragment, followed by scroll
 * restoration and data-change and unread notifications. A null result, from a missing filename, a
 * missing file or malformed JSON, triggers the automatic refresh instead.
 */
package com.fennoria.pf_tw.lists.usecase

import com.fennoria.domain.PaneInfo
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.lists.TwListsFragment
import com.fennoria.shared_core.util.AccountChangeDetector
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class ListsCacheFileLoadUseCase(
    private val listsFragment: TwListsFragment,
    private val mPaneInfo: PaneInfo
) {
    private val logger: MyLogger = listsFragment.logger

    fun startAsync() {
        val fragment = listsFragment
        logger.dd("preparing..., job: ${fragment.jobStatus}")
        fragment.coroutineTarget.launch {
            val accountDetector = AccountChangeDetector(fragment.accountProvider)

            logger.dd("delaying...")
            delay(300) // 少し待ってみる

            logger.dd("start")

            // キャッシュファイルから読み込み
            val dbStatusList = FragmentCoroutineUtil.dbLoading(
                fragment.pagerFragmentViewModel,
                { logger.dd("キャンセルされた") }) {
                // UIスレッドブロック回避
                withContext(Dispatchers.Default) {
                    fragment.pagerFragmentViewModel.delayForInitialDBLoad(fragment.mainActivityViewModel)
                    loadUserListsFromFileCache(fragment)
                }
            }

            // The detector was created before the wait and the load, so an account switch during
            // that time drops the result before it reaches the fragment.
            if (accountDetector.isAccountIdChanged) return@launch

            val elapsedSecSinceLastLoaded: Long = fragment.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            if (dbStatusList != null) {
                logger.dd("elapsed[${elapsedSecSinceLastLoaded}sec]")
            }

            if (dbStatusList != null) {
                // Cached lists are inserted at position 0.
                fragment.addNewUserListDataToList(dbStatusList, 0)
            }

            if (dbStatusList == null) {
                logger.dd("done : DBがないので自動ロードする")
                // ListFragment 自動ロード
                fragment.coroutineTarget.launch {
                    delay(100)
                    logger.dd("自動ロード開始")
                    fragment.setSwipeRefreshLayoutRefreshing(true)
                    fragment.onRefresh()
                }
                return@launch
            }

            // スクロール位置復元
            fragment.listsFragmentDelegate.restoreScrollPos()

            fragment.notifyListDataChanged()
            fragment.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    private fun loadUserListsFromFileCache(fragment: TwListsFragment): List<UserList>? {
        val cacheFilename = mPaneInfo.cacheFilename ?: return null
        val jsonString = fragment.accountCacheFileDataStore.loadAsString(cacheFilename) ?: return null

        // ロード完了時に最終ロード時間を更新
        fragment.pagerFragmentViewModel.lastLoadedTime = fragment.accountCacheFileDataStore.getLastModified(cacheFilename)!!

        val result = mutableListOf<UserList>()
        try {
            val jsonArray = JSONArray(jsonString)
            val start = System.currentTimeMillis()
            val count = jsonArray.length()
            // Each element is parsed on its own; a TwitterException skips only that entry, so 5
            // entries with one bad one yield 4 lists, while a JSONException discards everything.
            for (i in 0 until count) {
                val json = jsonArray.getString(i)
                try {
                    val userList = TwitterObjectFactory.createUserList(json)
                    result.add(userList)
                } catch (e: TwitterException) {
                    logger.e(e)
                }
            }
            logger.ddWithElapsedTime("TwitterObjectFactory: {elapsed}ms [${count}items]", start)

        } catch (e: JSONException) {
            logger.e(e)
            return null
        }

        return result
    }
}
