/*
 * Lets the user pick one of an account's Twitter user lists from an icon menu dialog and appends
 * the chosen one to the activity's deck as a TW_LIST pane. The lists come from a per-account cache
 * or from a coroutine load. Lists owned by the account are shown first. Each caption marks private
 * lists, shows the member count and, for other users' lists, the owner's screen name.
 */
package com.fennoria.tab_edit.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.tab_edit.TabEditActivity
import com.fennoria.tab_edit.usecase.LoadUserListsUseCase
import kotlinx.coroutines.launch

class AddTwitterListPresenter(private val activity: TabEditActivity) {
    private var mLastLoadedListMap = HashMap<AccountId, List<twitter4j.UserList>>()

    private fun showListSelectAndAddMenu(lists: List<twitter4j.UserList>, accountId: AccountId) {
        val dlg = activity.createIconAlertDialogBuilderFromIconProvider()
        dlg.setTitle(PublicResourceIds.string.add_list_tab)

        // 自分のリストを先頭(0)に
        lists
            .sortedWith(compareBy({ if (it.user.id == accountId.valueAsLong) 0 else 1 }, { -it.id }))
            .forEach { ul ->
                var caption: String = if (ul.isPublic) "" else "🔒"
                // A private list of 12 members owned by someone else gives a caption such as
                // "🔒News (12) [@x]".
                caption += "${ul.name} (${ul.memberCount})"
                if (ul.user.id != accountId.valueAsLong) {
                    caption += " [@${ul.user.screenName}]"
                }
                val icon: IconWithColor = if (ul.isPublic) TPIcons.publicList else TPIcons.hiddenList
                dlg.addMenu(
                    MenuIcon(icon),
                    caption
                ) {
                    val panetype = PaneType.TW_LIST
                    val pane = PaneInfoImpl(panetype)

                    pane.param.listIdAsLong = ul.id
                    pane.param.listName = ul.name
                    // The main account is left implicit, so for it pane.accountId stays at its
                    // default.
                    if (accountId != activity.mainAccountId) {
                        pane.accountId = accountId
                    }
                    activity.mDeck.value?.add(pane)
                    activity.dumpDeck("list added")
                    activity.mDeck.value = activity.mDeck.value
                }
            }
        dlg.create().show()
    }

    fun showListSelectMenuForAccount(accountId: AccountId) {
        val lists = mLastLoadedListMap[accountId]
        if (lists != null) {
            showListSelectAndAddMenu(lists, accountId)
        } else {
            activity.lifecycleScope.launch {
                val loadedLists = LoadUserListsUseCase().getAsync(activity, accountId)

                // An empty result shows a toast and is not cached, so the next call loads again.
                if (loadedLists.isEmpty()) {
                    Toast.makeText(activity, PublicResourceIds.string.no_lists, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                mLastLoadedListMap[accountId] = loadedLists
                showListSelectAndAddMenu(loadedLists, accountId)
            }
        }
    }
}
