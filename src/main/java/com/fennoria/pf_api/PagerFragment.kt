/*
 * Base for fragments hosted in a view pager. Subclasses must handle key-up, task cancellation,
 * dialog closing and the pager activation callbacks, while the menu-building, link and item-change
 * hooks do nothing by default. Tab identity (account and pane) is not stored here; it is derived
 * from pagerFragmentViewModel on every read.
 */
package com.fennoria.pf_api

import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.IconAlertDialogBuilder
import quickaction.QuickAction

abstract class PagerFragment : Fragment() {
    abstract fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean
    abstract fun doCancelTask()
    abstract val pagerFragmentViewModel: PagerFragmentViewModel
    abstract fun onDeactivatedOnViewPager()
    open fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {}
    open fun addHomeTabConfigMenuItems(ab: IconAlertDialogBuilder, pi: PaneInfo) {}
    open fun addCommonTabConfigMenuItems(ab: IconAlertDialogBuilder, pi: PaneInfo) {}
    open fun addMainOptionMenuItems(qa: QuickAction, deckType: DeckType) {}
    open fun handleTextViewLink(url: String, text: String): Boolean {
        return false
    }
    open fun notifyItemChanged() {}

    abstract fun safeCloseCurrentDialog()
    abstract fun onActivatedOnViewPagerCompat()
    abstract fun onActivatedOnViewPager()

    /**
     * These getters all go through the abstract pagerFragmentViewModel, so they can be used only
     * once a subclass provides it, and they reflect whatever it currently returns.
     */
    val tabAccountId: AccountId
        get() = tabAccountIdWIN.accountId
    val tabAccountIdWIN: AccountIdWIN
        get() = pagerFragmentViewModel.tabAccountIdWIN
    val paneType: PaneType
        get() = paneInfo.type
    val paneInfo: PaneInfo
        get() = pagerFragmentViewModel.paneInfo
}
