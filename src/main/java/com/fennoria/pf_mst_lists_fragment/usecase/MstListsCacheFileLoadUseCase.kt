/*
 * Restores the lists pane from its cached JSON file and falls back to a network refresh when no
 * cache can be read. startAsync launches a coroutine on the fragment's coroutine target, waits
 * briefly, then loads and parses the cache on the IO dispatcher through
 * FragmentCoroutineUtil.dbLoading. If the account changed while this ran, the result is discarded.
 * Otherwise parsed lists go to the fragment and the view is refreshed, or a null result starts
 * onRefresh with the spinner shown.
 */
package com.fennoria.pf_mst_lists_fragment.usecase

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.pf_mst_lists_fragment.MstListsFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.MstList
import mastodon4j.api.exception.MastodonException
import org.json.JSONArray
import org.json.JSONException

class MstListsCacheFileLoadUseCase(
    private val listsFragment: MstListsFragment,
    private val mPaneInfo: PaneInfo,
) {
    private val logger = listsFragment.logger

    /**
     * Returns null when the pane has no cache filename, nothing loads, or the top-level JSON fails
     * to parse. Entries the factory rejects are logged and skipped, so a 3-item array with one bad
     * entry yields 2 lists.
     */
    private fun loadListsFromFileCache(fragment: MstListsFragment): List<MstList>? {
        val cacheFileName = mPaneInfo.cacheFilename ?: return null
        val accountCacheFile = fragment.accountCacheFileDataStore
        val jsonString = accountCacheFile.loadAsString(cacheFileName)
        if (jsonString != null) {
            // The file's modification time is stored before parsing, so it is recorded even when
            // the JSON turns out invalid.
            fragment.pagerFragmentViewModel.setLastLoadedTime(accountCacheFile.getLastModified(cacheFileName)!!)
            val listEntityList = arrayListOf<MstList>()
            try {
                val jsonArray = JSONArray(jsonString)

                val startTime = System.currentTimeMillis()
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val jsonStr = jsonArray.getString(i)
                    try {
                        listEntityList.add(MastodonObjectFactory(logger).createMstList(jsonStr))
                    } catch (e: MastodonException) {
                        logger.e(e)
                    }
                }
                logger.ddWithElapsedTime("MastodonObjectFactory: {elapsed}ms [${count}items]", startTime)

                return listEntityList
            } catch (e: JSONException) {
                logger.e(e)
            }
        }
        return null
    }

    fun startAsync() {
        val fragment = listsFragment
        logger.dd("preparing..., job: ${fragment.jobStatus}")
        fragment.coroutineTarget.launch {
            // Created before the delays so it captures the account that was active when loading
            // began.
            val accountChangeDetector = AccountChangeDetector(fragment.accountProvider)

            logger.dd("delaying...")
            delay(300L)

            logger.dd("start")

            val list = FragmentCoroutineUtil.dbLoading(fragment.pagerFragmentViewModel, { logger.dd("キャンセルされた") }) {
                withContext(Dispatchers.IO) {
                    fragment.pagerFragmentViewModel.delayForInitialDBLoad(fragment.mainActivityViewModel)

                    // キャッシュファイルからロード
                    loadListsFromFileCache(fragment)
                }
            }

            // アカウントをまたいで実行されている場合はキャンセルする
            if (accountChangeDetector.isAccountIdChanged) return@launch

            // Read whether or not a cache loaded, but logged only for a successful load.
            val elapsedSec = fragment.pagerFragmentViewModel.getElapsedSecSinceLastLoaded()
            if (list != null) {
                logger.dd("elapsed[${elapsedSec}sec]")
            }

            // Null means no usable cache, so a full refresh runs in its own coroutine after a
            // further 100 ms.
            if (list == null) {
                logger.dd("done : DBがないので自動ロードする")
                fragment.coroutineTarget.launch {
                    delay(100L)
                    logger.dd("自動ロード開始")
                    fragment.setSwipeRefreshLayoutRefreshing(true)
                    fragment.onRefresh()
                }
            } else {
                fragment.addNewUserListDataToList(list, 0)
                fragment.listsFragmentDelegate.restoreScrollPos()
                fragment.notifyListDataChanged()
                fragment.mainActivityViewModel.unreadCountUpdated.call()
            }
        }
    }
}
