/*
 * Restores a Misskey lists pane from its cached JSON file, then either shows the cached lists or
 * starts a network refresh. startAsync launches a coroutine on the fragment's coroutine target and
 * waits 300 ms. It then reads and parses the cache on the IO dispatcher through
 * loadListsFromFileCache and goes back to the coroutine's own context to update the fragment. The
 * pager view model holds the cache file's last-modified time, which is later read back as the
 * elapsed seconds.
 */
package com.fennoria.pf_fediverse.mky_lists.usecase

import androidx.annotation.MainThread
import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.domain.PaneInfo
import com.fennoria.pf_fediverse.mky_lists.MkyListsFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.AccountChangeDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import org.json.JSONArray
import org.json.JSONException

class MkyListsCacheFileLoadUseCase(
    private val listsFragment: MkyListsFragment,
    private val mPaneInfo: PaneInfo,
) {
    private val logger = listsFragment.logger

    /**
     * Returns null when the pane has no cache filename, the file can't be read, or the outer JSON
     * array fails to parse. Entries that fail to become lists are logged and skipped, so the
     * result can be empty but still non-null.
     */
    private fun loadListsFromFileCache(fragment: MkyListsFragment): List<misskey4j.entity.List>? {
        val cacheFilename = mPaneInfo.cacheFilename
            ?: return null

        val text = fragment.accountCacheFileDataStore.loadAsString(
            cacheFilename
        ) ?: return null

        // 読み込んだデータの日時を設定する
        fragment.pagerFragmentViewModel.setLastLoadedTime(
            fragment.accountCacheFileDataStore.getLastModified(
                cacheFilename
            )!!
        )

        // ListがJsonで保存されているのでListに戻す
        val lists = ArrayList<misskey4j.entity.List>()
        try {
            val jsonArray = JSONArray(text)
            val parseStartMs = System.currentTimeMillis()
            for (i in 0 until jsonArray.length()) {
                // Each array element is itself a JSON string holding one list, and each is parsed
                // on its own.
                val listText = jsonArray.getString(i)
                try {
                    val list = MisskeyObjectFactory(logger).createMkyList(listText)
                    lists.add(list)
                } catch (e: MisskeyException) {
                    logger.e(e)
                }
            }
            logger.ddWithElapsedTime("MisskeyObjectFactory: {elapsed}ms [" + jsonArray.length() + "items]", parseStartMs)
        } catch (e: JSONException) {
            logger.e(e)
            return null
        }

        return lists
    }

    @MainThread
    fun startAsync() {
        val listsFragment = listsFragment
        logger.dd("preparing..., job: ${listsFragment.jobStatus}")

        // 遅延実行する
        listsFragment.coroutineTarget.launch {

            // Records the current account before loading, so a switch during the delay or the load
            // stops the fragment from being updated.
            val apl = AccountChangeDetector(listsFragment.accountProvider)

            logger.dd("delaying...")
            delay(300)

            logger.dd("start")
            val data = FragmentCoroutineUtil.dbLoading(listsFragment.pagerFragmentViewModel, {
                logger.dd("キャンセルされた")
            }) {
                withContext(Dispatchers.IO) {
                    listsFragment.pagerFragmentViewModel.delayForInitialDBLoad(
                        listsFragment.mainActivityViewModel
                    )

                    loadListsFromFileCache(listsFragment)
                }
            }


            // アカウントIDが変わっている時は自動リフレッシュしない
            if (apl.isAccountIdChanged()) {
                // アカウントIDが変わっているときは何もしない
                return@launch
            }

            val elapsedSeconds = listsFragment.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            if (data != null) {
                logger.dd("elapsed[" + elapsedSeconds + "sec]")
            }

            // An empty list counts as data and is shown without a refresh; only null, meaning no
            // usable cache, triggers the automatic load.
            if (data == null) {
                logger.dd("done : DBがないので自動ロードする")
                // Waits 100 ms in a separate coroutine, then shows the refreshing indicator before
                // calling onRefresh.
                listsFragment.coroutineTarget.launch {
                    delay(100)
                    logger.dd("自動ロード開始")
                    listsFragment.setSwipeRefreshLayoutRefreshing(isRefreshing = true)
                    listsFragment.onRefresh()
                }
            } else {
                // Inserts the cached lists at position 0, then restores the scroll position before
                // notifying the adapter.
                listsFragment.addNewUserListDataToList(data, 0)
                listsFragment.listsFragmentDelegate.restoreScrollPos()
                listsFragment.notifyListDataChanged()
                // 未読カウントを更新する
                listsFragment.mainActivityViewModel.unreadCountUpdated.call()
            }
        }
    }
}
