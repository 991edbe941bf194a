/*
 * Lets the user pick one of an account's Misskey lists from an icon menu dialog and appends a list
 * pane for it to the activity's deck. showListSelectMenuForAccount takes the lists from a
 * per-account cache or, on a miss, loads them in a lifecycle-scoped coroutine. It then hands them
 * to showListSelectAndAddMenu, which builds one menu entry per list.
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
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.tab_edit.TabEditActivity
import com.fennoria.tab_edit.usecase.LoadMkyListsUseCase
import kotlinx.coroutines.launch

class AddMisskeyListPresenter(
    private val activity: TabEditActivity
) {
    private val logger = activity.logger
    /**
     * Per-account cache of loaded lists. Only non-empty results are stored, so an account with no
     * lists is queried again on every call.
     */
    private var mLastLoadedListMap = HashMap<AccountIdWIN, List<misskey4j.entity.List>>()

    private fun showListSelectAndAddMenu(mkyLists: List<misskey4j.entity.List>, accountIdWIN: AccountIdWIN) {
        val dlg = activity.createIconAlertDialogBuilderFromIconProvider()
        dlg.setTitle(PublicResourceIds.string.add_list_tab)
        mkyLists.forEach { sl ->
            val icon = MenuIcon(TPIcons.publicList)
            // The list name is asserted non-null; it becomes both the menu caption and the pane's
            // stored list name.
            dlg.addMenu(icon, sl.name!!) {
                val panetype = PaneType.MKY_LIST
                val pane = PaneInfoImpl(panetype)

                pane.param.listIdAsString = sl.id
                pane.param.listName = sl.name
                pane.accountIdWIN = accountIdWIN.orMainAccountIdWIN()
                // add() only changes the deck list that mDeck holds; writing the value back two
                // lines below is the step that publishes the change to observers.
                activity.mDeck.value?.add(pane)
                activity.dumpDeck("list added")
                activity.mDeck.value = activity.mDeck.value
            }
        }
        dlg.create().show()
    }

    fun showListSelectMenuForAccount(accountIdWIN: AccountIdWIN) {
        val mkyLists = mLastLoadedListMap[accountIdWIN]
        if (mkyLists != null) {
            showListSelectAndAddMenu(mkyLists, accountIdWIN)
        } else {
            activity.lifecycleScope.launch {
                val loadedLists = LoadMkyListsUseCase().getAsync(activity, accountIdWIN, logger)

                if (loadedLists.isEmpty()) {
                    Toast.makeText(activity, PublicResourceIds.string.no_lists, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                mLastLoadedListMap[accountIdWIN] = loadedLists
                showListSelectAndAddMenu(loadedLists, accountIdWIN)
            }
        }
    }
}
