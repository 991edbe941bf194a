package com.fennoria.main.presenter

import android.view.View
import androidx.core.view.GravityCompat
import com.fennoria.FennoRia
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.domain.TPIcons
import com.fennoria.main.R
import com.fennoria.pf_api.PagerFragment
import com.fennoria.shared_core.util.addItem
import quickaction.QuickAction

/**
 * The main menu of the bottom toolbar's menu button: what the tab in front offers for the deck
 * (addMainOptionMenuItems), then reloading the tab and opening or closing the tab list.
 */
class ShowMainOptionMenuPresenter(private val tp: FennoRia) {

    private val logger = tp.logger

    fun show(anchor: View) {
        val qa = QuickAction(anchor)

        val fragment = tp.getCurrentFragmentAs(PagerFragment::class.java)
        fragment?.addMainOptionMenuItems(qa, tp.viewModel.intentData.deckType)

        qa.addItemByAction(tp, MenuActionType.Reload) {
            logger.ii("▼メニュー: 更新")
            tp.updateCurrentTabOnly()
        }

        val drawerLayout = tp.binding.drawerLayoutArea.drawerLayout
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            qa.addItem(tp, tp.getString(R.string.menu_close_tab_list), TPIcons.listsConfig) {
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        } else {
            qa.addItem(tp, tp.getString(R.string.menu_open_tab_list), TPIcons.listsConfig) {
                tp.viewModel.showSideMenuEvent.call()
            }
        }

        qa.show()
    }
}
