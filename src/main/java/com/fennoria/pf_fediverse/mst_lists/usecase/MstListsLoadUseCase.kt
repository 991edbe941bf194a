/*
 * Loads the account's Mastodon lists for a lists pane and shows them in the fragment. load starts
 * a coroutine that runs fetchLists on the IO dispatcher inside the view model's network-loading
 * wrapper. On success it records the load time, clears the stored statuses and passes the page
 * items to the fragment. fetchLists requests lists only for the MST_LISTS pane type, through the
 * rate-limit delegate. It then writes the strings gathered in its map to the cache as a JSON
 * array.
 */
package com.fennoria.pf_fediverse.mst_lists.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.domain.PaneType
import com.fennoria.pf_fediverse.mst_lists.MstListsFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.entity.MstList
import org.json.JSONArray

class MstListsLoadUseCase(
    private val f: MstListsFragment
) {
    private val logger = f.logger

    fun load() {

        f.launch(f.coroutineContext) {
            try {
                val result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        val client = Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)
                        fetchLists(client)
                    }
                }
                MyLog.dd("loaded[" + result?.part?.size + "]")
                if (result != null) {
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }

                // If the coroutine was cancelled, yield throws here, and the outer catch hands
                // that to handleException before any UI update.
                yield()

                // 結果をリストに反映
                try {
                    // A null result (failed request, cancelled job or another pane type) is
                    // reported as an error, but the list is still cleared and refreshed with null.
                    if (result == null) {
                        f.pagerFragmentViewModel.handleException(null)
                    }
                    f.setSwipeRefreshLayoutRefreshing(false)

                    // 蓄積データクリア
                    f.sharedTimelineFragmentViewModel.statusListOperator.clear()
                    f.reflectNewListDataToList(result?.part)

                    // 未読件数を更新
                    f.mainActivityViewModel.unreadCountUpdated.call()
                } catch (e: Throwable) {
                    f.pagerFragmentViewModel.handleException(e)
                }
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    suspend fun fetchLists(client: MastodonClient): Pageable<MstList>? {
        val paneInfo = f.paneInfo

        var result: Pageable<MstList>? = null
        // The map is passed to collectJsonToByString during the request; its LinkedHashMap keeps
        // entries in the order they are added, which is the order written to the cache.
        val map = LinkedHashMap<String, String>()
        when (paneInfo.type) {
            PaneType.MST_LISTS -> {
                result = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    sectionName = "/m/LISTS",
                    apiName = "getUserLists",
                ) {
                    logger.dd("getUserLists")
                    client.lists.getLists()
                        .collectJsonToByString(map).execute()
                }.value
            }
            else -> Unit
        }

        if (result == null) {
            MyLog.i("result is null")
            return null
        }

        // This is checked after the request returns, so a load whose job has stopped neither
        // writes the cache nor returns data.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            MyLog.i("task canceled")
            return null
        }

        // キャッシュ更新
        val cacheKey = paneInfo.cacheFilename
        if (cacheKey != null) {
            logger.dd("保存 result[" + result.part.size + "]")
            val json = JSONArray()
            map.entries.forEach { entry ->
                json.put(entry.value)
            }
            f.accountCacheFileDataStore.saveAsString(cacheKey, json.toString())
        }
        return result
    }
}
