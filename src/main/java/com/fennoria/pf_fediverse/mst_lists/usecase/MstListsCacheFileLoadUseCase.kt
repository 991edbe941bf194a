/*
 * Loads a pane's lists from its cached JSON file and shows them, or starts a network refresh when
 * no cache data comes back. startAsync launches a coroutine on the fragment, waits briefly, and
 * runs the file load on the IO dispatcher inside the view model's DB-loading wrapper. If the
 * account changed meanwhile, the result is dropped. Parsed lists are added to the fragment, the
 * scroll position is restored and unread counts are signalled; a null result leads to an automatic
 * refresh instead.
 */
package com.fennoria.pf_fediverse.mst_lists.usecase

import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_fediverse.mst_lists.MstListsFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.AccountChangeDetector
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.MstList
import mastodon4j.api.exception.MastodonException
import org.json.JSONArray
import org.json.JSONException

class MstListsCacheFileLoadUseCase(
    private val listsFragment: MstListsFragment,
    private val mPaneInfo: PaneInfo
) {

    internal val logger: MyLogger = listsFragment.logger

    private fun loadListsFromFileCache(
        fragment: MstListsFragment
    ): List<MstList>? {
        // A missing cache filename or an unreadable file returns null, which startAsync treats as
        // "no cache" and answers with an automatic refresh.
        val filename = mPaneInfo.cacheFilename ?: return null
        val acfds = fragment.accountCacheFileDataStore
        val jsonStr = acfds.loadAsString(filename) ?: return null

        // The file's modification time becomes the last-loaded time, so the elapsed seconds
        // computed later give the cache's age.
        fragment.pagerFragmentViewModel.setLastLoadedTime(acfds.getLastModified(filename)!!)

        val listData = mutableListOf<MstList>()
        try {
            val jsonArray = JSONArray(jsonStr)
            val startMsec = System.currentTimeMillis()
            val size = jsonArray.length()
            for (i in 0 until size) {
                val userListJsonStr = jsonArray.getString(i)
                // Each entry gets its own try, so if 1 of 5 entries fails to convert, it is logged
                // and skipped and 4 lists come back.
                try {
                    val factory = MastodonObjectFactory(logger)
                    listData.add(factory.createMstList(userListJsonStr!!))
                } catch (e: MastodonException) {
                    logger.e(e)
                }
            }
            logger.ddWithElapsedTime("MastodonObjectFactory: {elapsed}ms [${size}items]", startMsec)
        } catch (e: JSONException) {
            logger.e(e)
            return null
        }
        return listData
    }

    fun startAsync() {
        val fragment = listsFragment
        logger.dd("preparing..., job: ${fragment.jobStatus}")

        fragment.coroutineTarget.launch {
            // アカウント切り替えチェック
            val detector = AccountChangeDetector(fragment.accountProvider)
            logger.dd("delaying...")
            delay(300)

            logger.dd("start")

            // DB読み込み待ち
            val timelineData = FragmentCoroutineUtil.dbLoading(
                fragment.pagerFragmentViewModel,
                onCancel = { logger.dd("キャンセルされた") },
                onLoad = {
                    withContext(Dispatchers.IO) {
                        fragment.pagerFragmentViewModel.delayForInitialDBLoad(fragment.mainActivityViewModel)

                        loadListsFromFileCache(fragment)
                    }
                })

            if (detector.isAccountIdChanged) return@launch

            val elapsedSec = fragment.pagerFragmentViewModel.getElapsedSecSinceLastLoaded()

            if (timelineData != null) logger.dd("elapsed[${elapsedSec}sec]")

            if (timelineData == null)
            {
                logger.dd("done : DBがないので自動ロードする")
                // The refresh runs in its own coroutine after 100 ms, and the swipe indicator is
                // set before onRefresh is called.
                fragment.coroutineTarget.launch {
                    delay(100)
                    logger.dd("自動ロード開始")
                    fragment.setSwipeRefreshLayoutRefreshing(true)
                    fragment.onRefresh()
                }
                return@launch
            }


            // Cached lists are inserted at position 0, and the scroll position is restored before
            // the adapter is notified.
            fragment.addNewUserListDataToList(timelineData, 0)
            fragment.listsFragmentDelegate.restoreScrollPos()
            fragment.notifyListDataChanged()

            fragment.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
