/*
 * Lets the user pick one of an account's Mastodon lists and appends a list pane to the deck held
 * by TabEditActivity. showListSelectMenuForAccount uses the per-account cache when it has an
 * entry. Otherwise it loads the lists in the activity's lifecycle scope, shows a toast and stops
 * on an empty result, and caches a non-empty result before opening the menu. Each menu entry
 * builds an MST_LIST pane and adds it to mDeck's current value.
 */
package com.fennoria.tab_edit.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.tab_edit.TabEditActivity
import com.fennoria.tab_edit.usecase.LoadMstListsUseCase
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MstList

class AddMastodonListPresenter(private val activity: TabEditActivity) {
    private val logger: MyLogger = activity.logger
    /**
     * Loaded lists per account, kept for this presenter's lifetime; empty results are never
     * stored, so an account with no lists is loaded again on every request.
     */
    private val mLastLoadedListMap = HashMap<AccountIdWIN, List<MstList>>()

    private fun showListSelectAndAddMenu(list: List<MstList>, accountIdWIN: AccountIdWIN) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.add_list_tab)
        // 新しいものを一番上に表示する
        val sortedList = list.sortedBy { -1 * it.id }
        for (item in sortedList) {
            val name = item.title
            builder.addMenu(MenuIcon(TPIcons.publicList), name) {
                val paneInfo = PaneInfoImpl(PaneType.MST_LIST)
                paneInfo.param.listIdAsLong = item.id
                paneInfo.param.listName = item.title
                // Only a non-main account is written to the pane; panes for the main account keep
                // their default account id.
                if (accountIdWIN != activity.mainAccountIdWIN) {
                    paneInfo.accountIdWIN = accountIdWIN.orMainAccountIdWIN()
                }
                activity.mDeck.value?.add(paneInfo)
                activity.dumpDeck("list added")

                // The add above changes the deck in place without setting mDeck.value, so the same
                // deck is assigned back to announce the change.
                activity.mDeck.value = activity.mDeck.value
            }
        }
        builder.create().show()
    }

    fun showListSelectMenuForAccount(accountIdWIN: AccountIdWIN) {
        val lastLoadedListList = mLastLoadedListMap[accountIdWIN]
        if (lastLoadedListList != null) {
            showListSelectAndAddMenu(lastLoadedListList, accountIdWIN)
        } else {
            activity.lifecycleScope.launch {
                val loadMstListsUseCase = LoadMstListsUseCase()
                val listList = loadMstListsUseCase.getAsync(activity, accountIdWIN, logger)
                if (listList.isEmpty()) {
                    Toast.makeText(activity, R.string.no_lists, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                mLastLoadedListMap[accountIdWIN] = listList
                showListSelectAndAddMenu(listList, accountIdWIN)
            }
        }
    }
}
