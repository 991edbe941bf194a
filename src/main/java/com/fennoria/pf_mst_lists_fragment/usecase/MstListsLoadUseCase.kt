/*
 * Loads the Mastodon lists for this fragment's pane on a coroutine and passes the result to the
 * fragment's list and view models. The request runs on the IO dispatcher inside a network-loading
 * wrapper. fetchLists returns null for any other pane type, an empty response or a stopped job,
 * and load then shows a common error.
 */
package com.fennoria.pf_mst_lists_fragment.usecase

import com.fennoria.domain.PaneType
import com.fennoria.pf_mst_lists_fragment.MstListsFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Pageable
import mastodon4j.api.entity.MstList
import org.json.JSONArray

class MstListsLoadUseCase(private val f: MstListsFragment) {
    private val logger: MyLogger = f.logger
    fun load() {
        f.launch(f.coroutineContext) {
            try {
                val pageable = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(Dispatchers.IO) { fetchLists(Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)) }
                }
                MyLog.dd("loaded[${pageable?.part?.size}]")
                if (pageable != null) {
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }
                // If the coroutine was cancelled, yield throws here, so the UI updates below are
                // skipped.
                yield()

                if (pageable == null) {
                    FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, null)
                }
                f.setSwipeRefreshLayoutRefreshing(false)
                // Runs on failure too, so a failed load leaves the list empty.
                f.sharedTimelineFragmentViewModel.statusListOperator.clear()
                f.reflectNewListDataToList(pageable?.part)
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // A null activity counts as background: the error is only logged.
                if (f.fennoRiaActivity?.mIsForeground != true) {
                    logger.ww("バックグラウンドなので終了する")
                    return@launch
                }
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    private suspend fun fetchLists(client: MastodonClient): Pageable<MstList>? {
        val paneInfo = f.paneInfo
        // Filled by collectJsonToByString during the request; insertion order fixes the order of
        // the cached array.
        val rawPayloads = LinkedHashMap<String, String>()

        val result = when (paneInfo.type) {
            PaneType.MST_LISTS -> {
                f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit("/m/LISTS", "getUserLists") {
                    logger.dd("getUserLists")
                    client.lists.lists.collectJsonToByString(rawPayloads).execute()
                }
            }
            else -> null
        } ?: run {
            MyLog.i("result is null")
            return null
        }

        // Checked after the network call, so a stopped job neither writes the cache nor returns
        // data.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning) {
            MyLog.i("task canceled")
            return null
        }

        // Save to cache
        paneInfo.cacheFilename?.let { cacheFilename ->
            logger.dd("保存 result[${result.part.size}]")
            // Each element is a raw payload string, not a parsed object.
            val json = JSONArray()
            rawPayloads.values.forEach { raw -> json.put(raw) }
            f.accountCacheFileDataStore.saveAsString(cacheFilename, json.toString())
        }
        return result
    }
}
