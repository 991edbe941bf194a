/*
 * Loads and saves a tab's scroll anchor, stored as a data id string in TabDataStore. The tab id
 * comes from the pager view model's tabIdOrCreate. Loading returns null when no tab id is
 * available or the stored id is empty. Saving is skipped for panes without a tabKey.
 */
package com.fennoria.pf_core.lazy_column

import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.TabId
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class LazyColumnScrollInfoUseCase(private val pagerFragmentViewModel: PagerFragmentViewModelImpl) : KoinComponent {
    private val logger = pagerFragmentViewModel.logger
    /**
     * Koin's inject is lazy, so the store is resolved on first use and is built with this view
     * model's logger as its parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    fun loadScrollInfo(): String? {
        // With no tab id, the store is never queried; a warning is logged and null is returned.
        val tabId = pagerFragmentViewModel.tabIdOrCreate ?: run {
            logger.ww("スクロール位置取得 => 失敗:invalid tabId, tabKey[${pagerFragmentViewModel.paneInfo.tabKey}]")
            return null
        }
        val startTime = System.currentTimeMillis()
        val did = tabDataStore.getUnreadDataIdAsString(tabId)
        logger.ddWithElapsedTime("スクロール位置取得 => OK tabId[$tabId] did[$did] elapsed[{elapsed}ms]", startTime)
        // An empty stored id is mapped to null, so callers see a single "nothing saved" result.
        return if (did.isNotEmpty()) {
            did
        } else {
            null
        }
    }

    fun saveScrollInfo(did: String, pos: Int) {
        // タブ化対象のみ保存する
        if (pagerFragmentViewModel.paneInfo.tabKey == null) {
            logger.dd("スクロール位置保存 => タブ化対象外なので保存不要")
            return
        }

        // Only did is persisted; pos appears in the log alone. A null tab id falls through to the
        // warning branch below.
        pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
            val start = System.currentTimeMillis()
            tabDataStore.setAccountTabUnreadDataIdAsString(tabId, did)
            logger.ddWithElapsedTime("スクロール位置保存 => Saved tabId[$tabId] did[$did] pos[$pos] elapsed[{elapsed}ms]", start)
        } ?: run {
            logger.ww("スクロール位置保存 => 失敗:invalid tabId, tabKey[${pagerFragmentViewModel.paneInfo.tabKey}]")
        }
    }
}
