/*
 * Loads follow-relation data for the main account's WIN id, with the same early exits as a plain
 * load: no account is set, or the data is already loaded and no reload is forced. Only after a
 * successful load does it check the current tab's pane. If that pane shows mutual-follow marks for
 * the tab's account, it sends an update-all-tabs event.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core_fediverse.AppCacheFediverse
import kotlinx.coroutines.delay

class AutoLoadFediverseFollowRelationUseCase(
    private val tp: FennoRiaInterface
) {
    private val logger by lazy { tp.logger }

    suspend fun loadAsync(forceReload: Boolean) {
        // アカウント未設定なら抜ける
        val accountWIN = tp.accountProvider.mainAccountIdWIN
        if (accountWIN.isDefaultAccountId()) {
            logger.dd { "未認証なので実行しない" }
            return
        }
        logger.dd { "start: account[$accountWIN], forceReload[$forceReload]" }

        // データ取得
        val repo = AppCacheFediverse.getFediverseFollowRelationRepository(accountWIN)
        if (repo.isLoaded() && !forceReload) {
            // データはすでにある, 画面復帰時などを想定し, 通信しない
            logger.dd { "既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)" }
            return
        }

        delay(200L)

        val loaded = repo.loadAsync(forceReload)
        logger.dd { "loaded[$loaded]" }
        if (!loaded) return

        // 現在のペインで相互フォローマーク表示中ならタブ更新
        val viewModel = tp.viewModel
        // getOrNull gives null when currentTab is outside the deck, so the check below is not true
        // and no event is sent.
        val pane = viewModel.deckValue.getOrNull(viewModel.currentTab)
        if (pane?.isShowMutualFollowMarkConfig(viewModel.currentTabAccountScreenNameWIN) == true) {
            // 全タブ更新通知
            tp.eventBus.sendUpdateAllTabsEvent()
        }
    }
}
