/*
 * Lets the user add a Bluesky profile to one of the tab account's lists through a picker dialog.
 * addListMember loads the account's lists behind a progress dialog, and only when
 * mListInfo.lastLoadedList is still null, so later calls reuse that shared copy. It then passes
 * the lists to showListSelectAndAddListMemberMenu, which builds an icon menu of the non-moderation
 * lists. Choosing an entry launches addListMemberAsync, which runs BsAddListMemberUseCase, shows a
 * toast and fires unreadCountUpdated. Load or add failures are logged and handed to the pager view
 * model's handleException.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.widget.Toast
import com.fennoria.common.CommonResources
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.repository.BsFileListsRepository
import com.fennoria.core_bsky.usecase.BsAddListMemberUseCase
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.usecase.ListInfoForBluesky
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphGetListsResponse
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoCreateRecordResponse
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

class BsListMemberPresenter(private val f: PagerFragmentImpl, private val mListInfo: ListInfoForBluesky) {

    private val logger: MyLogger = f.logger

    private suspend fun addListMemberAsync(listUri: String, userDid: String) {
        // リストにユーザーを登録する

        logger.dd { "listId[$listUri], userId[$userDid]" }
        // If the use case throws, the exception is logged and passed to handleException, and the
        // method returns with no toast and no unread-count signal.
        val result: RepoCreateRecordResponse = try {
            BsAddListMemberUseCase(
                f.pagerFragmentViewModel.tabAccountIdWIN,
                logger, listUri, userDid
            ).startAsync()
        } catch (e: Exception) {
            logger.ee(e)
            f.pagerFragmentViewModel.handleException(e)
            return
        }
        logger.dd { "[${result.uri}]" }
        // If the fragment has no context at this point, the method returns here, so
        // unreadCountUpdated is not fired even though the member was added.
        Toast.makeText(f.safeGetContext() ?: return, PublicResourceIds.string.list_member_added, Toast.LENGTH_SHORT).show()
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * True when the list URI appears among the given membership URIs; an empty memberships list
     * always gives false.
     */
    private fun isAlreadyOwnedUser(
        memberships: List<String>,
        listUri: String
    ) = memberships.any { it == listUri }

    private fun showListSelectAndAddListMemberMenu(
        user: ActorDefsProfileViewBasic,
        lists: List<GraphDefsListView>?,
        memberships: List<String>
    ) {
        val activity = f.activity ?: return
        logger.dd { "lists[${lists!!.size}], user[${user.handle}][${user.did}], owned ids[${memberships.size}]" }
        val builder = createIconAlertDialogBuilderFromIconProvider(activity).apply {
            // Header entry with an empty action, so tapping it does nothing beyond the dialog's
            // default handling.
            addMenu(MenuIcon(TPIcons.property.icon), PublicResourceIds.string.select_list_to_add_the_member) { }
            for (item in lists!!) {
                // moderation lists are not offered as targets
                if (item.purpose == "app.bsky.graph.defs#modlist") continue

                val menuColor = TPColor.ICON_DEFAULT_COLOR

                // Lists whose URI is in memberships get a check icon and all others the plain list
                // icon, but both kinds of entry still trigger the add.
                val menuIcon = if (isAlreadyOwnedUser(memberships, item.uri)) {
                    TPIcons.checkIcon
                } else {
                    TPIcons.listIcon
                }
                addMenu(MenuIcon(menuIcon, menuColor), item.name) {
                    // The add runs in a coroutine started from the menu callback, so the dialog's
                    // callback returns immediately.
                    f.coroutineTarget.launch {
                        addListMemberAsync(item.uri, user.did)
                    }
                }
            }
            setNegativeButton(CommonResources.string.common_cancel)
        }
        // The dialog title shows "@" plus the handle without the default domain, alongside the
        // screen name and the Bluesky service colour and icon.
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            "@" + user.getHandleWithoutDefaultDomain(),
            user.getScreenNameWIN(),
            ServiceType.Bluesky,
            f
        )
    }

    fun addListMember(user: ActorDefsProfileViewBasic?) {
        logger.dd { "" }

        // A null user ends the call before any coroutine or progress dialog is created.
        if (user == null) return
        f.coroutineTarget.launch {
            val progress = ProgressDialogSupport()
            // Without a context the coroutine stops before any loading and before the menu is
            // shown.
            val context = f.safeGetContext() ?: return@launch

            // The finally block closes the progress dialog on every path, including the
            // return@launch taken when loading fails.
            try {
                if (mListInfo.lastLoadedList == null) {
                    logger.dd { "リスト一覧を取得する" }
                    progress.showOrSetMessage(context, "Loading lists...")
                    val list = try {
                        val repo: AbstractCacheFileRepository<GraphGetListsResponse> = BsFileListsRepository(
                            f.tabAccountIdWIN,
                            f.tabAccountIdWIN.accountId.rawValue,
                            logger
                        )
                        repo.loadAsync(false)
                    } catch (e: Exception) {
                        logger.ee(e)
                        f.pagerFragmentViewModel.handleException(e)
                        return@launch
                    }
                    // The response's lists are copied into a new ArrayList sized to their count
                    // and stored for reuse on later calls.
                    mListInfo.lastLoadedList = ArrayList<GraphDefsListView>(list.lists.size).apply {
                        addAll(list.lists)
                    }
                }
            } finally {
                progress.close()
            }

            logger.dd { "リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する" }
            showListSelectAndAddListMemberMenu(user, mListInfo.lastLoadedList, emptyList())
        }
    }
}
