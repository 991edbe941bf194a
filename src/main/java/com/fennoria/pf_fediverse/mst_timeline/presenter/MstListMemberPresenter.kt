/*
 * Lets the user add a Mastodon account to one of their lists, or remove it from one, through a
 * chain of dialogs. addListMember first checks that the tab's own account follows the target. If
 * it does not, it offers to follow first and then runs the whole flow again. It then fills the
 * shared mListInfo cache with the user's lists and the target's list memberships, and shows a menu
 * in which each list is marked as joined or not. Picking a list starts addListMemberAsync or a
 * removal confirmation that leads to removeListMemberAsync, and both write their results back into
 * the same cache.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.widget.Toast
import com.fennoria.core_fediverse.ListInfoForMastodon
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.mst_list_edit_dialog.MstListEditDialogFragment
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstAddListMemberUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstListLoadUseCaseForAddToList
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstListsContainingThisUserLoadUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstRelationshipLoader
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstRemoveListMemberUseCase
import com.fennoria.pf_fediverse.runWithMastodonInstance
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.delay
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.MstList

/**
 * Every method works through the pager fragment f, which supplies the coroutine scope, the tab
 * account, the activity view model and the dialog context.
 */
class MstListMemberPresenter(
    private val f: PagerFragmentImpl,
    private val mastodonFragmentViewModel: MastodonFragmentViewModel
) {
    val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    internal val logger = pagerFragmentViewModel.logger
    /**
     * Read through the view model on every access, so the lists and memberships cached here are
     * the same object that mastodonFragmentViewModel holds, not a copy owned by this presenter.
     */
    private val mListInfo: ListInfoForMastodon
        get() = mastodonFragmentViewModel.mastodonListInfo

    /**
     * Shown when the relationship check finds the target is not followed; the positive button
     * follows the user and then re-enters addListMember from the start.
     */
    private fun cannotAddListMemberBecauseNotFollowingDialog(context: Context, targetUser: Account) {
        val iconAlertDialogBuilder = context.createIconAlertDialogBuilderFromIconProvider().apply {
            setMessage(R.string.cannot_add_list_member_because_not_following_follow_confirm)
            setPositiveButton(R.string.follow) {
                followThenAddListMember(targetUser)
            }
            setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        }
        val screenName = targetUser.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            iconAlertDialogBuilder,
            "@${targetUser.acct}",
            screenName,
            ServiceType.Mastodon,
            f
        )
    }

    /**
     * Follows the user, waits, and then calls addListMember again, which repeats the relationship
     * check. When runWithMastodonInstance returns null, the list step is skipped.
     */
    private fun followThenAddListMember(targetUser: Account) {
        f.coroutineTarget.launch {
            // フォローする
            val coroutineRunner = FragmentCoroutineRunner(pagerFragmentViewModel)
            coroutineRunner.runWithMastodonInstance("Following...") { client ->
                pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/follow", "follow") {
                    client.accounts.postFollow(targetUser.id).executeAndGetValue()
                }
                logger.dd { "フォローの完了を遅延する" }
                // Gives the follow a second to take effect before addListMember loads the
                // relationship again.
                delay(1000)
            } ?: return@launch

            // リスト追加する
            addListMember(targetUser)
        }
    }

    /**
     * Linear scan for listId in the user's membership ids. For example, ids [3, 7] with listId 7
     * give true; an empty array gives false.
     */
    private fun isAlreadyOwnedUser(
        membershipIds: LongArray,
        listId: Long
    ): Boolean {
        membershipIds.forEach {
            if (it == listId) {
                return true
            }
        }
        return false
    }

    /**
     * The use case returns the updated list, or null. On null the method does nothing more: no
     * toast, no event and no cache change.
     */
    suspend fun removeListMemberAsync(listId: Long, userId: String) {
        logger.dd { "listId[$listId], userId[$userId]" }
        val list = MstRemoveListMemberUseCase(
            pagerFragmentViewModel,
            listId,
            userId
        ).startAsync()
        if (list == null) {
            return
        }
        logger.dd { "removed, list[$list]" }
        // If the fragment has no context here, only the toast is skipped. The cache updates below
        // still run.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
        }
        // Broadcasts the removed user id through the activity view model before the cached
        // membership is dropped.
        f.mainActivityViewModel.listMemberRemoved.call(userId)
        // Removes listId from this user's cached memberships and swaps in the returned list, so
        // the next menu shows the list unchecked without a reload.
        mListInfo.removeLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Builds the list picker: a header item whose click does nothing, one item per list, and a
     * button that creates a new list. A null membershipIds returns before any dialog is built.
     */
    private fun showListSelectAndAddListMemberMenu(
        account: Account,
        lists: List<MstList>?,
        membershipIds: LongArray?
    ) {
        val context = f.activity ?: return
        logger.dd { "lists[${lists!!.size}], user[${account.acct}][${account.id}], owned ids[${membershipIds?.size}]" }
        if (membershipIds == null) {
            // 所属リスト一覧が未取得なので終了
            return
        }
        val iconAlertDialogBuilder = context.createIconAlertDialogBuilderFromIconProvider().apply {

            addMenu(
                MenuIcon(TPIcons.property.icon),
                R.string.select_list_to_add_the_member
            ) {
            }

            lists!!.forEach { list ->
                val iconColor = TPColor.ICON_DEFAULT_COLOR
                // Membership decides the icon. With membershipIds [5], the list with id 5 shows
                // the check icon and the others show the list icon.
                val actualIcon = if (isAlreadyOwnedUser(membershipIds, list.id)) {
                    // リストに含まれている場合
                    TPIcons.checkIcon
                } else {
                    // リストに含まれていない
                    TPIcons.listIcon
                }
                addMenu(
                    MenuIcon(actualIcon, iconColor),
                    list.title
                ) {
                    // List選択時
                    if (isAlreadyOwnedUser(membershipIds, list.id)) {
                        // リストに含まれている場合「リストから削除しますか？」
                        showRemoveListMemberConfirmDialog(list, account)
                    } else {
                        // リストへの追加処理
                        f.coroutineTarget.launch {
                            addListMemberAsync(list.id, account.id)
                        }
                    }
                }
            }

            // 新しいリストを作成するボタン
            setPositiveButton(R.string.menu_create_list) {
                // Opens the list editor with no existing list. After show() is called, the account
                // id is saved in mListInfo.userIdForAddList, because the creation callback
                // receives only accountKey and listName.
                MstListEditDialogFragment.show(
                    f,
                    null,
                    f.tabAccountIdWIN
                ) { accountKey, listName ->
                    mastodonFragmentViewModel.onMastodonListCreatedForAddMember(
                        accountKey,
                        listName,
                        f,
                    )
                }
                // リストに追加するユーザーのIDを保存しておく
                mListInfo.userIdForAddList = account.id
            }

            setNegativeButton(com.fennoria.common.R.string.common_cancel)
        }
        val screenName = account.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            iconAlertDialogBuilder,
            "@${account.acct}",
            screenName,
            ServiceType.Mastodon,
            f
        )
    }

    /**
     * Confirmation for a list picked from the menu that already contains the account; Yes removes
     * the account from that list in the fragment's coroutine scope.
     */
    private fun showRemoveListMemberConfirmDialog(
        list: MstList,
        account: Account
    ) {
        val context = f.activity ?: return
        val iconAlertDialogBuilder = context.createIconAlertDialogBuilderFromIconProvider().apply {
            setMessage(
                f.getString(
                    R.string.remove_from_list_confirm,
                    account.acct,
                    list.title
                )
            )
            setPositiveButton(com.fennoria.common.R.string.common_yes) {
                // Remove from list
                f.coroutineTarget.launch {
                    removeListMemberAsync(list.id, account.id)
                }
            }
            setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        }
        val screenName = account.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            iconAlertDialogBuilder,
            "@${account.acct}",
            screenName,
            ServiceType.Mastodon,
            f
        )
    }

    /**
     * Entry point of the add flow. A null account does nothing. The progress dialog's message
     * changes at each loading step, and every early return inside the try still reaches the
     * finally that closes it.
     */
    fun addListMember(account: Account?) {
        logger.dd { "" }
        account ?: return
        f.coroutineTarget.launch {
            val progressDialogSupport = ProgressDialogSupport()
            val context = f.safeGetContext() ?: return@launch
            try {
                // 自分自身の場合はフォロー済みとみなす
                if (account.id == f.tabAccountIdWIN.accountId.rawValue) {
                    logger.dd { "自分なのでフォロー済みとみなす" }
                } else {
                    // フォロー済みか確認
                    logger.dd { "フォロー済みか確認する" }
                    progressDialogSupport.showOrSetMessage(context, "Loading user...")
                    val screenName = account.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
                    val relation = MstRelationshipLoader(f).loadRelationshipAsync(
                        screenName.toAcct,
                        account.id,
                        true,
                    )
                    // A null relationship ends the flow silently. Not following closes the
                    // progress dialog first and then shows the follow prompt.
                    val isFollowing = relation?.isFollowing ?: return@launch
                    if (!isFollowing) {
                        // フォローしていないのでダイアログ表示
                        progressDialogSupport.close()
                        cannotAddListMemberBecauseNotFollowingDialog(context, account)
                        return@launch
                    }
                }

                // リスト一覧を取得
                if (mListInfo.lastLoadedList == null) {
                    logger.dd { "リスト一覧を取得する" }
                    progressDialogSupport.showOrSetMessage(context, "Loading lists...")
                    val list = MstListLoadUseCaseForAddToList(pagerFragmentViewModel)
                        .loadAsync() ?: return@launch
                    // Copies list.part into a new ArrayList sized to the page, which becomes the
                    // cached list of lists.
                    mListInfo.lastLoadedList = ArrayList(list.part.size)
                    mListInfo.lastLoadedList!!.addAll(list.part)
                }

                // そのユーザーが含まれているリスト一覧を取得
                logger.dd { "該当ユーザーが含まれているリスト一覧を取得する" }
                // Expired membership data is cleared first, so the null check below causes a fresh
                // load in that case.
                mListInfo.clearLastMembershipsLoadedTimeIfExpired()
                // Memberships are cached per account id and loaded only for a user with no cached
                // entry.
                if (mListInfo.lastLoadedMembershipsOf[account.id] == null) {
                    // 未取得の場合のみ取得する
                    logger.dd { "該当ユーザーが含まれているリスト一覧を取得する" }
                    progressDialogSupport.showOrSetMessage(
                        context,
                        "Loading ownerships..."
                    )
                    val membershipIds = MstListsContainingThisUserLoadUseCase(
                        pagerFragmentViewModel, account
                    ).loadAsync() ?: return@launch
                    mListInfo.setLastLoadedMembershipsOf(account.id, membershipIds)
                }
            } finally {
                // Runs on every exit from the try, including each return@launch, so the progress
                // dialog is closed before any other dialog appears.
                progressDialogSupport.close()
            }

            // リスト一覧およびそのユーザーが含まれているリスト一覧があるので表示する(ProgressDialog は前段処理で消えている)
            logger.dd {
                "リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する"
            }
            // Reached only when no step returned early, so both cache entries are set for this
            // account.
            showListSelectAndAddListMemberMenu(
                account,
                mListInfo.lastLoadedList,
                mListInfo.lastLoadedMembershipsOf[account.id]
            )
        }
    }

    /**
     * Mirrors removeListMemberAsync. A null result from the use case leaves everything unchanged;
     * on success the list id is added to the user's cached memberships.
     */
    suspend fun addListMemberAsync(listId: Long, userId: String) {
        logger.dd { "listId[$listId], userId[$userId]" }
        val list = MstAddListMemberUseCase(
            pagerFragmentViewModel,
            listId,
            userId
        ).startAsync()
        if (list == null) {
            return
        }
        logger.dd { "[${list.title}]" }
        // If the fragment has no context here, only the toast is skipped. The cache updates below
        // still run.
        f.safeGetContext()?.let { context ->
            Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
        }
        mListInfo.addLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Removes the account from the list shown in this pane, not from a list the user picks. A null
     * account or a missing activity shows nothing.
     */
    fun confirmRemoveListMember(account: Account?) {
        account ?: return
        val context = f.activity ?: return
        val iconAlertDialogBuilder = context.createIconAlertDialogBuilderFromIconProvider().apply {
            setMessage(R.string.destroy_from_list_confirm_message)
            setPositiveButton(com.fennoria.common.R.string.common_ok) {
                // ok
                if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                    return@setPositiveButton
                }
                // The pane's list id is read when OK is pressed, not when the dialog is built.
                val listId = f.paneInfo.param.listIdAsLong
                f.coroutineTarget.launch {
                    removeListMemberAsync(listId, account.id)
                }
            }
            setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        }
        val screenName = account.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            iconAlertDialogBuilder,
            "@${account.acct}",
            screenName,
            ServiceType.Mastodon,
            f
        )
    }


}
