/*
 * Renames the tab for a list when that list's name changes. It finds a pane in the deck whose type
 * and list ID match and writes the new name into that pane's parameters. It then saves the deck
 * and fires the side menu and pager refresh events.
 */
package com.fennoria.pf_legacy_timeline.lists

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import jp.quasatro.util.MyLogger

internal class ListDelegate(
    private val mainActivityViewModel: MainActivityViewModelImpl,
    private val logger: MyLogger
) {

    /**
     * 指定リスト ID のリスト名が変更された場合にタブ情報をアップデートする
     */
    fun updateListTabName(listId: String, listName: String?, paneType: PaneType) {
        logger.ii("listId[$listId], name[$listName]")

        // リスト名が null の場合は更新処理しない
        if (listName == null) {
            logger.ww("リスト名が null なので続行不可")
            return
        }

        logger.dd { "リスト名が変化したので該当するタブを探す" }
        // find returns only the first match, so if several panes share this type and list ID, only
        // the earliest one in the deck is renamed.
        val ownerPaneInfo: PaneInfo? = mainActivityViewModel.deck.value.find {
            it.type == paneType && it.param.listIdAsString == listId
        }
        if (ownerPaneInfo == null) {
            logger.ii("該当するリスト名のタブがなかったので処理不要")
            return
        }

        logger.dd { "該当するタブがあったのでリスト名を更新する" }
        ownerPaneInfo.param.listName = listName

        // タブのリスト情報を自動保存
        mainActivityViewModel.saveDeckIfHome()

        // 設定にあわせて再描画
        mainActivityViewModel.setupSideMenuEvent.call()
        mainActivityViewModel.notifyPagerDataSetChanged.call()
    }
}
