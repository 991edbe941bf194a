/*
 * Loads the pane's saved Misskey lists from a cache file and shows them in the lists fragment, or
 * starts a refresh when nothing usable is found. startAsync runs on the fragment's coroutine
 * target, waits 300 ms, then reads and parses the file on the IO dispatcher inside
 * FragmentCoroutineUtil.dbLoading. The cache is a JSON array of strings, each holding one list.
 * The result is dropped if the account changed while loading.
 */
package com.fennoria.pf_mky_lists_fragment.usecase

import com.fennoria.domain.PaneInfo
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.pf_mky_lists_fragment.MkyListsFragment
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.entity.List as MkyList
import org.json.JSONArray
import org.json.JSONException

class MkyListsCacheFileLoadUseCase(private val listsFragment: MkyListsFragment, private val mPaneInfo: PaneInfo) {

    private val logger: MyLogger = listsFragment.logger

    /**
     * Returns null when the pane has no cache file name, the file text is null, or the text is not
     * a JSON array; otherwise returns the parsed lists, which may be empty.
     */
    private fun loadListsFromFileCache(fragment: MkyListsFragment): List<MkyList>? {
        // ファイルキャッシュが無ければ処理しない
        val cacheFilename = mPaneInfo.cacheFilename
        if (cacheFilename != null) {
            val cacheStore = fragment.accountCacheFileDataStore
            val jsonText = cacheStore.loadAsString(cacheFilename)
            if (jsonText != null) {
                // ファイルキャッシュがあったときだけ処理
                fragment.pagerFragmentViewModel.setLastLoadedTime(cacheStore.getLastModified(cacheFilename)!!)

                val result = ArrayList<MkyList>()
                try {
                    val jsonArray = JSONArray(jsonText)
                    val t = System.currentTimeMillis()
                    for (i in 0 until jsonArray.length()) {
                        val list = jsonArray.getString(i)
                        try {
                            result.add(MisskeyObjectFactory(logger).createMkyList(list!!))
                        } catch (e: MisskeyException) {
                            logger.e(e)
                        }
                    }
                    logger.ddWithElapsedTime("MisskeyObjectFactory: {elapsed}ms [" + jsonArray.length() + "items]", t)
                } catch (e: JSONException) {
                    logger.e(e)
                    // A malformed array gives null, which startAsync treats like a missing cache
                    // and answers with an automatic reload.
                    return null
                }
                return result
            }
        }
        return null
    }

    fun startAsync() {
        logger.dd("preparing..., job: " + listsFragment.getJobStatus())
        listsFragment.coroutineTarget.launch {
            // Created before the delays so that an account switch during loading can be detected
            // afterwards.
            val accountChangeDetector = AccountChangeDetector(listsFragment.accountProvider)

            logger.dd("delaying...")
            delay(300)

            logger.dd("start")
            @Suppress("LiftReturnOrAssignment")
            val cachedLists = FragmentCoroutineUtil.dbLoading(listsFragment.pagerFragmentViewModel, {
                logger.dd("キャンセルされた")
            }, {
                withContext(Dispatchers.IO) {
                    listsFragment.pagerFragmentViewModel.delayForInitialDBLoad(listsFragment.mainActivityViewModel)
                    loadListsFromFileCache(listsFragment)
                }
            })
            // After a switch the loaded lists belong to the previous account, so the UI is left
            // untouched.
            if (accountChangeDetector.isAccountIdChanged()) {
                return@launch
            }
            val optLastAutoRefreshedElapsedTime = listsFragment.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            if (cachedLists != null) {
                logger.dd("elapsed[" + optLastAutoRefreshedElapsedTime + "sec]")
            }
            if (cachedLists != null) {
                // Cached lists are inserted from position 0; the scroll position is restored
                // before the adapter is notified.
                listsFragment.addNewUserListDataToList(cachedLists, 0)
                listsFragment.listsFragmentDelegate.restoreScrollPos()
                listsFragment.notifyListDataChanged()
                listsFragment.mainActivityViewModel.unreadCountUpdated.call()
            } else {
                // DBがないときは自動的にリロードする
                logger.dd("done : DBがないので自動ロードする")
                // The reload runs in its own coroutine, 100 ms later, showing the refresh
                // indicator before calling onRefresh.
                listsFragment.coroutineTarget.launch {
                    delay(100)
                    logger.dd("自動ロード開始")
                    listsFragment.setSwipeRefreshLayoutRefreshing(true)
                    listsFragment.onRefresh()
                }
            }
        }
    }

}
