/*
 * Starts one coroutine per event on the pane's event bus, each turning events into UI work such as
 * a snackbar or toast, refreshing all tabs, the side menu, the title toolbar progress bar or the
 * bottom toolbar. All collectors share the receiver scope, so cancelling that scope stops every
 * one of them.
 */
package com.fennoria

import com.fennoria.core.AppTitleToolbarUIState
import com.fennoria.main.presenter.BottomToolbarPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Each collect gets its own launch because collect suspends until its flow finishes, so collecting
 * in sequence would hold back the later ones.
 */
internal fun CoroutineScope.collectFlows(pane: FennoRia) {

    launch { pane.collectFlowsPart1() }

    launch { pane.collectFlowsPart2() }

    launch { pane.collectFlowsPart3() }

    launch { pane.eventBus.newMessageEvent.collect(newMessageCollector(pane)) }

    // テキスト投稿が終わった
    launch {
        pane.eventBus.postCompleteEvent.collect { text ->
            pane.logger.dd { "投稿完了: $text" }
            pane.showSnackbarOrToastWithDrawable(null, text)
        }
    }

    // すべてのタブを更新
    launch {
        pane.eventBus.updateAllTabsEvent.collect({
            pane.logger.dd { "全タブ更新" }
            pane.updateAllTabs()
        })
    }

    launch {
        pane.eventBus.adSourceNameUpdated.collect { adSourceName ->
            pane.logger.dd { "広告種別確定: $adSourceName" }
            // The ad source name is only logged; the side menu refresh is signalled without it.
            pane.viewModel.sideMenuSupportAreaUpdated.call()
        }
    }

    launch {
        pane.eventBus.progressBarLoading.collect { visible ->
            pane.logger.dd { "ProgressBar状態更新: $visible" }
            // update swaps in a copy that changes only progressBarLoading and keeps the other
            // toolbar fields.
            pane.viewModel.appTitleToolbarUIState.update { it.copy(progressBarLoading = visible) }
        }
    }

    launch {
        pane.eventBus.tabColorChangedEvent.collect {
            pane.logger.dd { "タブカラー変更" }
            // The toolbar is rebuilt for the main account's service type, and the event's value is
            // not used.
            BottomToolbarPresenter(pane).setupToolbar(pane.accountProvider.mainAccountServiceType)
        }
    }
}
