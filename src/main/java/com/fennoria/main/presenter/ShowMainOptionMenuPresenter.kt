package com.fennoria.main.presenter

import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.FennoRia
import com.fennoria.config_api.CampaignPresenter
import com.fennoria.core.ConfigActivityAlias
import com.fennoria.core.TabEditActivityAlias
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addItemByAction
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R
import com.fennoria.main.event_log.ShowEventLogPresenter
import com.fennoria.main.ui.AboutActivity
import com.fennoria.pf_api.PagerFragment
import com.fennoria.shared_core.util.addItem
import org.koin.core.component.get
import quickaction.QuickAction

/**
 * The main menu of the bottom toolbar's menu button: what the tab in front offers for the deck
 * (addMainOptionMenuItems), then reloading the tab, opening or closing the tab list, the settings
 * (on the home deck), the event log and the other menu.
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

        if (tp.viewModel.isHome) {
            // 設定画面を開く (the settings list: no ConfigMode)
            qa.addItem(tp, tp.getString(R.string.menu_config), IconWithColor(EntypoIcon.TOOLS, FuncColor.config)) {
                tp.configActivityLauncher.launch(Intent(tp, ConfigActivityAlias::class.java))
            }
        }

        // イベントログ
        qa.addItem(tp, tp.getString(R.string.menu_event), TPIcons.notification) {
            ShowEventLogPresenter(tp).show()
        }

        // その他メニュー (always added, so the menu is never empty)
        qa.addItem(tp, tp.getString(R.string.another_menu), IconWithColor(TPIcons.subMenuIcon, FuncColor.config)) {
            showOtherMenu(fragment)
        }

        qa.show()
    }

    /**
     * The other menu: the tab editor (home deck), the tab's own items (addMainOtherMenuItems), the
     * campaign menu (home deck, without the subscription) and About.
     */
    private fun showOtherMenu(fragment: PagerFragment?) {
        val ab = tp.createIconAlertDialogBuilderFromIconProvider()
        ab.setTitle(R.string.another_menu)

        // ページ設定
        if (tp.viewModel.isHome) {
            ab.addMenu(MenuIcon(TPIcons.listsConfig), R.string.menu_page_config) {
                tp.tabEditActivityLauncher.launch(Intent(tp, TabEditActivityAlias::class.java))
            }
        }

        fragment?.addMainOtherMenuItems(ab)

        // 広告キャンペーン
        if (!tp.billingDelegate.subscribedMonthlyPack && tp.viewModel.isHome) {
            ab.addMenu(MenuIcon(TPIcons.adFree), R.string.menu_campaign_ad) {
                tp.get<CampaignPresenter>().showMenu(tp, false)
            }
        }

        // バージョン情報
        ab.addMenu(MenuIcon(IconWithColor(EntypoIcon.INFO, FuncColor.config)), R.string.menu_about) {
            tp.startActivity(Intent(tp, AboutActivity::class.java))
        }

        ab.create().show()
    }
}
