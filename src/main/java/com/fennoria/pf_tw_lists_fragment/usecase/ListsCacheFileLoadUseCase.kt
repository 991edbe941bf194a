/*
 * Restores a lists pane from its cache file and decides whether a network refresh is needed.
 * startAsync launches a coroutine on the fragment, waits 300 ms, then loads and parses the cache
 * inside FragmentCoroutineUtil.dbLoading. If the account changed meanwhile, the result is dropped.
 * A null result schedules an automatic refresh, while parsed lists are added to the fragment's
 * list, the scroll position is restored and the fragment is notified of the change.
 */
package com.fennoria.pf_tw_lists_fragment.usecase

import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_lists_fragment.TwListsFragment
import df.d1
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class ListsCacheFileLoadUseCase(
    private val listsFragment: TwListsFragment,
    private val mPaneInfo: PaneInfo,
) {
    private val logger = listsFragment.logger

    /**
     * Returns null when the pane has no cache filename, nothing is loaded from the file, or the
     * outer JSON array is malformed; startAsync answers each null with a refresh. Entries that
     * fail to parse as a UserList are logged and skipped, so three entries with one bad one yield
     * two lists.
     */
    private fun loadUserListsFromFileCache(fragment: TwListsFragment): List<UserList>? {
        val cacheFiler = mPaneInfo.cacheFilename
        if (cacheFiler != null) {
            val json = fragment.accountCacheFileDataStore.loadAsString(cacheFiler)
            if (json != null) {
                // This is recorded before parsing, so it is set even if the JSON later proves
                // malformed; the !! requires a modification time whenever content was loaded.
                fragment.pagerFragmentViewModel.lastLoadedTime = fragment.accountCacheFileDataStore.getLastModified(cacheFiler)!!

                val jsonArray = ArrayList<UserList>()
                try {
                    val jsonParsedArray = JSONArray(json)
                    val start = System.currentTimeMillis()
                    for (i in 0 until jsonParsedArray.length()) {
                        val one = jsonParsedArray.getString(i)
                        try {
                            jsonArray.add(TwitterObjectFactory.createUserList(one))
                        } catch (e: TwitterException) {
                            logger.e(e)
                        }
                    }
                    logger.ddWithElapsedTime("TwitterObjectFactory: {elapsed}ms [" + jsonParsedArray.length() + "items]", start)
                } catch (e: JSONException) {
                    logger.e(e)
                    return null
                }
                return jsonArray
            }
        }
        return null
    }

    fun startAsync() {
        val listsFragment = listsFragment
        logger.dd("preparing..., job: " + listsFragment.jobStatus)
        listsFragment.coroutineTarget.launch {
            // The detector is created before the delay, so a switch of account during the wait and
            // the load can be caught afterwards.
            val accountChangeDetector = AccountChangeDetector(listsFragment.accountProvider)
            logger.dd("delaying...")
            delay(300)

            logger.dd("start")
            val userLists = FragmentCoroutineUtil.dbLoading(
                listsFragment.pagerFragmentViewModel,
                onCancel = { logger.dd("キャンセルされた") },
                onBackgroundDbLoad = {
                    withContext(d1.a()) {
                        listsFragment.pagerFragmentViewModel.delayForInitialDBLoad(listsFragment.mainActivityViewModel)

                        loadUserListsFromFileCache(listsFragment)
                    }
                }
            )
            when {
                // Returns without touching the fragment, so lists cached for another account are
                // not shown.
                accountChangeDetector.isAccountIdChanged -> return@launch
                else -> {
                    val elapsed = listsFragment.pagerFragmentViewModel.elapsedSecSinceLastLoaded
                    when (userLists) {
                        null -> {
                            logger.dd("done : DBがないので自動ロードする")
                            // A separate coroutine waits 100 ms, then shows the refresh indicator
                            // and calls onRefresh to fetch what the cache could not supply.
                            listsFragment.coroutineTarget.launch {
                                delay(100)
                                logger.dd("自動ロード開始")
                                listsFragment.setSwipeRefreshLayoutRefreshing(true)
                                listsFragment.onRefresh()
                            }
                        }
                        else -> {
                            logger.dd("elapsed[${elapsed}sec]")

                            // キャッシュのデータを表示
                            listsFragment.addNewUserListDataToList(userLists, 0)
                            // Runs after the cached lists are inserted at position 0, so the
                            // restored position refers to populated rows.
                            listsFragment.listsFragmentDelegate.restoreScrollPos()
                            listsFragment.notifyListDataChanged()
                            listsFragment.mainActivityViewModel.unreadCountUpdated.call()

                        }
                    }
                }
            }
        }
    }
}
