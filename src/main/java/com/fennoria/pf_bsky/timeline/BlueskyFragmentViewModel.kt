/*
 * Holds Bluesky-specific screen state on top of the shared pager view model and adds Bluesky
 * entries to the main "other" menu. onCreate must run before logger, paneInfo or paneType is read,
 * because those lazy properties read pagerFragmentViewModel, a lateinit that throws until it is
 * set. After first access each lazy value is cached, so calling onCreate again with another pager
 * view model does not change them.
 */
package com.fennoria.pf_bsky.timeline

import androidx.lifecycle.ViewModel
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_api.BlueskyFragmentViewModelInterface
import com.fennoria.pf_bsky.timeline.presenter.ShowBsBlockingUsersPresenter
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger

class BlueskyFragmentViewModel : ViewModel(), BlueskyFragmentViewModelInterface {
    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set

    val logger: MyLogger by lazy { pagerFragmentViewModel.logger }
    val paneInfo: PaneInfo by lazy { pagerFragmentViewModel.paneInfo }
    val paneType: PaneType by lazy { paneInfo.type }

    fun onCreate(pagerFragmentViewModel: PagerFragmentViewModelImpl) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
    }

    fun addMainOtherMenuItems(ab: IconAlertDialogBuilder, f: PagerFragmentImpl) {
        // If no activity is attached, the menu gets neither entry.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        // The account id is captured when the menu is built, not when an item is tapped, so the
        // search always uses the tab that was current at build time.
        val currentTabAccountIdWIN = fennoRiaActivity.viewModel.getCurrentTabAccountIdWIN()

        // 検索
        ab.addMenuByAction(MenuActionType.UserSearch) {
            // The search is prefilled from the current fragment's searchText when that fragment is
            // a BsTimelineFragment. If the lookup or its text is null, the search opens with an
            // empty query.
            val initialQuery = fennoRiaActivity.getCurrentFragmentAs(BsTimelineFragment::class.java)?.searchText
            LaunchBsMainActivityPresenter(fennoRiaActivity, currentTabAccountIdWIN).showUserSearch(initialQuery ?: "")
        }

        // ブロック一覧
        ab.addMenuByAction(MenuActionType.ShowBlocks) {
            ShowBsBlockingUsersPresenter(f).showBlockingUsers()
        }
    }
}
