/*
 * Helpers for pager fragments that work on a timeline list of ListData rows. The first helpers
 * take the Twitter status out of a row, passing it through getRetweetedStatusOrStatus. The replace
 * helpers swap a row for a new item built from a Twitter, Mastodon or Misskey result and carry
 * over the old row's indent level. Each predicate form finds the first matching index and hands it
 * to its At form, and does nothing when no row matches. The dialog helpers take the context,
 * lifecycleScope and tab account from the fragment, attach an icon through TPDialogUtil, and show
 * the dialog as their last step.
 */
package com.fennoria.pf_core

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.UserListData
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.TPDialogUtil
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog
import mastodon4j.api.entity.Status as MstStatus
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import twitter4j.EntitySupport
import twitter4j.Status

object FragmentUtil {
    /**
     * Returns null for a null row or any type other than TW_STATUS; otherwise the row's status is
     * passed through getRetweetedStatusOrStatus.
     */
    fun getActualStatusFromListData(listData: ListData?): Status? {
        if (listData?.type != ListData.Type.TW_STATUS) {
            // not supported
            return null
        }

        return listData.castAs<StatusListData>().status?.getRetweetedStatusOrStatus()
    }

    /**
     * For TW_USER rows the result is the user's own status field rather than anything stored on
     * the row, so it is null whenever that field is null.
     */
    fun getEntitySupportFromListData(data: ListData): EntitySupport? {
        return when (data.type) {
            ListData.Type.TW_STATUS -> {
                (data as StatusListData).status?.getRetweetedStatusOrStatus()
            }
            ListData.Type.TW_USER -> {
                (data as UserListData).user.status
            }
            else -> {
                // not supported
                null
            }
        }
    }

    /**
     * Only the first row matching the predicate is replaced, and any later matches are left as
     * they are.
     */
    fun replaceMkyNote(statusList: LinkedList<ListData>, predicate: (ListData) -> Boolean, result: Note) {
        val indexToReplace = statusList.indexOfFirst(predicate)
        if (indexToReplace != -1) {
            replaceMkyNoteAt(statusList, indexToReplace, result)
        }
    }

    /**
     * The index must be in range, since LinkedList get and set throw IndexOutOfBoundsException
     * otherwise. Both calls also walk the list, so each costs time in proportion to the index.
     */
    fun replaceMkyNoteAt(statusList: LinkedList<ListData>, index: Int, note: Note) {
        val old = statusList[index]
        // The Misskey item is built from the note alone, so indentLevel is the only value it takes
        // from the old row.
        statusList[index] = MkyNoteListData(note).apply {
            // インデントレベルを引き継ぐ
            indentLevel = old.indentLevel
        }
    }

    fun replaceMkyUserReactionAt(statusList: LinkedList<ListData>, index: Int, reaction: UsersReactionsResponse) {
        val old = statusList[index]
        statusList[index] = MkyUserReactionListData(reaction).apply {
            // インデントレベルを引き継ぐ
            indentLevel = old.indentLevel
        }
    }

    fun replaceMstStatus(statusList: LinkedList<ListData>, predicate: (ListData) -> Boolean, result: MstStatus) {
        val indexToReplace = statusList.indexOfFirst(predicate)
        if (indexToReplace != -1) {
            replaceMstStatusAt(statusList, indexToReplace, result)
        }
    }

    fun replaceMstStatusAt(statusList: LinkedList<ListData>, index: Int, resultStatus: MstStatus) {
        val old = statusList[index]
        // The new item keeps the old row's id, wrapped in DataId, rather than one from the result,
        // so the row's identity does not change.
        statusList[index] = MstStatusListData(DataId(old.id), resultStatus).apply {
            // インデントレベルを引き継ぐ
            indentLevel = old.indentLevel
        }
    }

    fun replaceStatus(statusList: LinkedList<ListData>, predicate: (ListData) -> Boolean, result: Status) {
        val indexToReplace = statusList.indexOfFirst(predicate)
        if (indexToReplace != -1) {
            replaceStatusAt(statusList, indexToReplace, result)
        }
    }

    fun replaceStatusAt(statusList: LinkedList<ListData>, index: Int, resultStatus: Status) {
        val old = statusList[index]
        // The old row's id is kept here as well. pinnedTweet is copied only when the old row is a
        // StatusListData and is false otherwise, so replacing a pinned tweet keeps it pinned.
        statusList[index] = StatusListData(old.idAsLong, resultStatus).apply {
            // インデントレベルを引き継ぐ
            indentLevel = old.indentLevel
            pinnedTweet = (old as? StatusListData)?.pinnedTweet ?: false
        }
    }

    fun showAccountRelationManagerDialog(f: PagerFragmentImpl, screenNameWIN: ScreenNameWIN) {
        f.mainUseCaseProvider.apply {
            // Inside apply, this four-argument call resolves to the provider's method; it adds the
            // fragment's tab account and the pane's service type.
            showAccountRelationManagerDialog(f, screenNameWIN, f.tabAccountIdWIN, f.paneType.serviceType)
        }
    }

    /**
     * There are two paths. With a known tab account and a screen name, TPDialogUtil builds the
     * colored dialog. Otherwise the title is set directly and the icon is attached after creation.
     * serviceType is only read on the second path.
     */
    private fun createDialogWithAccountColorAndIconIn(
        wrapper: AlertDialogBuilderWrapper,
        title: String?,
        screenNameWIN: ScreenNameWIN?,
        serviceType: ServiceType,
        f: PagerFragmentImpl
    ) {
        val activity = f.requireContext()
        val logger = f.logger
        val accountId = f.tabAccountIdWIN
        // A null result, meaning the tab account id is not found, sends the call to the plain
        // path.
        val account = f.accountRepository.getAccountByAccountId(accountId)
        val dialog = if (account != null && screenNameWIN != null) {
            val accountColor = account.accountColor
            logger.dd("アカウントカラー付きで表示する: $screenNameWIN, $accountColor")
            TPDialogUtil.createDialogWithAccountColorAndIcon(activity, f.lifecycleScope, logger, wrapper, account, screenNameWIN, title)
        } else {
            logger.dd("アカウント不明またはscreenNameWIN未指定: $screenNameWIN")
            // A null title becomes an empty title here.
            wrapper.setTitle(title ?: "")
            wrapper.create().also { dialog ->
                if (screenNameWIN != null) {
                    // アイコンを適用する
                    TPDialogUtil.setAccountIconWithDelay(dialog, activity, f.lifecycleScope, screenNameWIN, serviceType, accountId)
                }
            }
        }
        dialog.show()
    }

    fun createDialogWithAccountColorAndIcon(ab: MyAlertDialog.Builder, title: String?, screenNameWIN: ScreenNameWIN?, serviceType: ServiceType, f: PagerFragmentImpl) {
        // Wraps the builder so both builder kinds share one implementation.
        createDialogWithAccountColorAndIconIn(AlertDialogBuilderWrapper(ab), title, screenNameWIN, serviceType, f)
    }

    /**
     * ユーザーアイコン付きのダイアログを表示する
     */
    /**
     * Shows the confirm dialog with the icon of the account sn (when given) set after a delay.
     */
    fun createDialogAndShowDialogWithUserIcon(ab: MyAlertDialog.Builder, sn: ScreenNameWIN?, serviceType: ServiceType, f: Fragment) {
        val dlg = ab.create()
        // Only a PagerFragmentImpl tells the tab account the icon is looked up for.
        val accountIdWIN = (f as? PagerFragmentImpl)?.tabAccountIdWIN
        // The dialog is shown without an icon when there is no screen name or the fragment is not
        // a PagerFragmentImpl.
        if (sn != null && accountIdWIN != null) {
            TPDialogUtil.setAccountIconWithDelay(
                dlg,
                f.requireContext(),
                f.lifecycleScope,
                sn,
                serviceType,
                accountIdWIN
            )
        }
        dlg.show()
    }

    /**
     * The icon-menu form of the above.
     */
    fun createDialogAndShowDialogWithUserIcon(ab: IconAlertDialogBuilder, sn: ScreenNameWIN?, serviceType: ServiceType, f: Fragment) {
        val dlg = ab.create()
        val accountIdWIN = (f as? PagerFragmentImpl)?.tabAccountIdWIN
        if (sn != null && accountIdWIN != null) {
            // The icon goes on the wrapped alertDialog, because the icon helper works on that
            // dialog type.
            TPDialogUtil.setAccountIconWithDelay(dlg.alertDialog, f.requireContext(), f.lifecycleScope, sn, serviceType, accountIdWIN)
        }
        dlg.show()
    }

    /**
     * The title string is passed to setImageIconWithDelay, and a null title means no icon. The
     * shown dialog is returned so the caller can keep a handle to it.
     */
    fun createDialogAndShowDialogWithUserIcon(ab: IconAlertDialogBuilder, title: String?, f: Fragment): IconAlertDialog {
        val dialog = ab.create()
        title?.let {
            val activity = f.requireContext()
            TPDialogUtil.setImageIconWithDelay(dialog.alertDialog, activity, f.lifecycleScope, it)
        }
        dialog.show()
        return dialog
    }

    fun createDialogWithAccountColorAndIcon(ab: IconAlertDialogBuilder, title: String?, screenNameWIN: ScreenNameWIN?, serviceType: ServiceType, f: PagerFragmentImpl) {
        // Shares the same implementation as the MyAlertDialog.Builder overload.
        createDialogWithAccountColorAndIconIn(AlertDialogBuilderWrapper(ab), title, screenNameWIN, serviceType, f)
    }
}
