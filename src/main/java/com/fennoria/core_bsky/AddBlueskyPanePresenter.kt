/*
 * Offers the Bluesky feeds or lists of one account as a menu and turns the picked entry into a
 * pane description for onSelected. For BS_FEED and BS_LIST a coroutine in the activity's lifecycle
 * scope loads the entries, reports a failed load by toast, and otherwise builds an icon dialog
 * with one menu row per entry. Only a tap on a row calls onSelected, so dismissing the dialog
 * picks nothing. Any other pane type is only logged.
 */
package com.fennoria.core_bsky

import android.app.Activity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.repository.BsFileListsRepository
import com.fennoria.core_bsky.repository.LoadFeedGeneratorsUseCase
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch

/**
 * Lets the user pick which of the account's Bluesky feeds (BS_FEED) or lists (BS_LIST) to add
 * as a pane; the picked pane goes to onSelected. Other pane types have nothing to pick.
 */
class AddBlueskyPanePresenter(private val logger: MyLogger) {

    fun showAvailablePaneSelectMenuForAccount(
        activity: Activity,
        paneType: PaneType,
        accountIdWIN: AccountIdWIN,
        onSelected: (PaneInfo) -> Unit,
    ) {
        // The activity must be a ComponentActivity or this cast throws. The loads run in its
        // lifecycle scope, so a load still running when the activity is destroyed is cancelled and
        // no dialog opens afterwards.
        val scope = (activity as ComponentActivity).lifecycleScope
        when (paneType) {
            PaneType.BS_FEED -> scope.launch {
                val feeds = try {
                    LoadFeedGeneratorsUseCase(accountIdWIN, logger).loadFeedGenerators(false) {}
                } catch (e: Exception) {
                    logger.ee(e)
                    Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                    // A failed load ends the coroutine here, after the toast, and shows no dialog.
                    return@launch
                }
                val builder = activity.createIconAlertDialogBuilderFromIconProvider()
                builder.setTitle(R.string.add_feed_tab)
                for (feed in feeds) {
                    // A feed without a display name gets an empty row label and an empty feedName.
                    // A missing URI likewise becomes an empty feedUri.
                    val name = feed.feed.displayName ?: ""
                    builder.addMenu(MenuIcon(TPIcons.listIcon), name) {
                        val paneInfo = PaneInfoImpl(PaneType.BS_FEED)
                        paneInfo.param.feedName = name
                        paneInfo.param.feedUri = feed.feed.uri ?: ""
                        paneInfo.accountIdWIN = accountIdWIN
                        onSelected(paneInfo)
                    }
                }
                builder.create().show()
            }
            PaneType.BS_LIST -> scope.launch {
                val lists = try {
                    BsFileListsRepository(accountIdWIN, accountIdWIN.accountId.rawValue, logger).loadAsync(false).lists
                } catch (e: Exception) {
                    logger.ee(e)
                    Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // An empty list result shows a toast in place of the menu, which the feed branch
                // does not do.
                if (lists.isEmpty()) {
                    Toast.makeText(activity, R.string.no_lists, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val builder = activity.createIconAlertDialogBuilderFromIconProvider()
                builder.setTitle(R.string.add_list_tab)
                for (list in lists) {
                    builder.addMenu(MenuIcon(TPIcons.publicList), list.name) {
                        val paneInfo = PaneInfoImpl(PaneType.BS_LIST)
                        paneInfo.param.listName = list.name
                        paneInfo.param.listUri = list.uri
                        paneInfo.accountIdWIN = accountIdWIN
                        onSelected(paneInfo)
                    }
                }
                builder.create().show()
            }
            else -> logger.dd { "no pane to pick for $paneType" }
        }
    }
}
