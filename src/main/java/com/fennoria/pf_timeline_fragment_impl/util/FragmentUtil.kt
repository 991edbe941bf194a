/*
 * Helpers for timeline fragments that show alert dialogs with an account or user icon, pull the
 * Twitter status, direct message or entity holder out of a ListData row by its type tag, and swap
 * a row in a LinkedList of ListData for a newly fetched Twitter status, Misskey note or Mastodon
 * status. Each replace function finds an index with its predicate and hands it to the matching At
 * variant, which keeps the old row's indent level.
 */
package com.fennoria.pf_timeline_fragment_impl.util

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import misskey4j.entity.Note
import twitter4j.DirectMessage
import twitter4j.EntitySupport
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller
import java.util.LinkedList

object FragmentUtil {
    /**
     * The dialog is created before the icon loader gets it and before show. A null sn skips the
     * icon but still shows the dialog. The tab account id is passed only when f is a
     * PagerFragmentImpl, otherwise null, and the delayed load is tied to f's lifecycleScope.
     */
    fun createDialogAndShowDialogWithUserIcon(
        ab: IconAlertDialogBuilder,
        sn: ScreenNameWIN?,
        serviceType: ServiceType,
        f: Fragment
    ) {
        val dlg = ab.create()
        if (sn != null) {
            TPDialogUtil.setAccountIconWithDelay(
                dlg.alertDialog,
                f.requireContext(),
                f.lifecycleScope,
                sn,
                serviceType,
                (f as? PagerFragmentImpl)?.tabAccountIdWIN
            )
        }
        dlg.show()
    }

    // STATUS の場合のみ、RT なら元ツイートを返す
    fun getActualStatusFromListData(data: ListData?): twitter4j.Status? {
        if (data != null && data.type == ListData.Type.STATUS) {
            // A STATUS row whose status is null also yields null.
            return data.castAs(StatusListData::class.java).status?.let { getRetweetedStatusOrStatus(it) }
        }
        return null
    }

    /**
     * Each branch casts with as, so a row whose type tag does not match its class throws
     * ClassCastException; every other type, STATUS included, gives null.
     */
    fun getDirectMessageFromListData(data: ListData): DirectMessage? {
        return when (data.type) {
            ListData.Type.DM_EVENT -> (data as DMEventListData).dmEvent
            ListData.Type.DM_EVENT_THREAD_DATA -> (data as DMEventThreadData).dm
            ListData.Type.DM_EVENT_THREAD_LIST -> (data as DMEventThreadListData).dm
            else -> null
        }
    }

    /**
     * USER gives the user's own status, RT_USER is null, and every other type goes to the direct
     * message lookup, which returns null for non-DM types.
     */
    fun getEntitySupportFromListData(data: ListData): EntitySupport? {
        return when (data.type) {
            ListData.Type.STATUS -> (data as StatusListData).status?.let { getRetweetedStatusOrStatus(it) }
            ListData.Type.USER -> (data as UserListData).user.status
            ListData.Type.RT_USER -> null
            else -> getDirectMessageFromListData(data)
        }
    }

    // predicate に一致する ListData を replace
    fun replaceStatus(statusList: LinkedList<ListData>, predicate: (ListData) -> Boolean, result: twitter4j.Status) {
        // Only the first match is replaced; with no match the list is left unchanged.
        val index = statusList.indexOfFirst { predicate(it) }
        if (index != -1) {
            replaceStatusAt(statusList, index, result)
        }
    }

    // predicate に一致する ListData を replace
    fun replaceMkyNote(statusList: LinkedList<ListData>, predicate: (ListData) -> Boolean, result: Note) {
        val index = statusList.indexOfFirst { predicate(it) }
        if (index != -1) {
            replaceMkyNoteAt(statusList, index, result)
        }
    }

    // predicate に一致する ListData を replace
    fun replaceMstStatus(statusList: LinkedList<ListData>, predicate: (ListData) -> Boolean, result: Status) {
        val index = statusList.indexOfFirst { predicate(it) }
        if (index != -1) {
            replaceMstStatusAt(statusList, index, result)
        }
    }

    /**
     * The icon is always requested here, from the given image URL rather than from an account.
     */
    fun createDialogAndShowDialogWithUserIcon(ab: IconAlertDialogBuilder, imageUrl: String, f: Fragment) {
        val dlg = ab.create()
        TPDialogUtil.setUserIconWithDelay(dlg.alertDialog, f.requireContext(), f.lifecycleScope, imageUrl)
        dlg.show()
    }

    /**
     * Same flow as the IconAlertDialogBuilder overload, but the MyAlertDialog itself goes to the
     * icon loader.
     */
    fun createDialogAndShowDialogWithUserIcon(ab: MyAlertDialog.Builder, sn: ScreenNameWIN?, serviceType: ServiceType, f: Fragment) {
        val dlg = ab.create()
        if (sn != null) {
            TPDialogUtil.setAccountIconWithDelay(
                dlg,
                f.requireContext(),
                f.lifecycleScope,
                sn,
                serviceType,
                (f as? PagerFragmentImpl)?.tabAccountIdWIN
            )
        }
        dlg.show()
    }

    // 指定の index の ListData を replace
    fun replaceStatusAt(statusList: LinkedList<ListData>, index: Int, resultStatus: twitter4j.Status) {
        val listData = statusList[index]
        // The new row keeps the old row's numeric id rather than one taken from resultStatus.
        val newListData = StatusListData(listData.idAsLong, resultStatus)
        newListData.indentLevel = listData.indentLevel
        // Pinned state carries over only from a StatusListData row; any other row gives false.
        newListData.pinnedTweet = (listData as? StatusListData)?.pinnedTweet ?: false
        statusList[index] = newListData
    }

    fun replaceMkyNoteAt(statusList: LinkedList<ListData>, index: Int, note: Note) {
        val listData = statusList[index]
        // The old row's id is not copied; the new row is built from note alone.
        val newListData = MkyNoteListData(note)
        newListData.indentLevel = listData.indentLevel
        statusList[index] = newListData
    }

    fun replaceMstStatusAt(statusList: LinkedList<ListData>, index: Int, resultStatus: Status) {
        val listData = statusList[index]
        // The old id is wrapped in DataId so the row keeps it; pinned state is not carried.
        val newListData = MstStatusListData(DataId(listData.id), resultStatus)
        newListData.indentLevel = listData.indentLevel
        statusList[index] = newListData
    }

    fun showAccountRelationManagerDialog(f: PagerFragmentImpl, screenNameWIN: ScreenNameWIN) {
        f.mainUseCaseProvider.showAccountRelationManagerDialog(
            f,
            screenNameWIN,
            f.tabAccountIdWIN,
            f.paneType.serviceType
        )
    }

    fun unregisterFastScroller(adapter: RecyclerView.Adapter<*>?, view: View?, logger: MyLogger) {
        if (adapter != null && TPConfig.enableFastScroll.value && view != null) {
            val scroller = view.findViewById<View>(R.id.fast_scroller) as VerticalRecyclerViewFastScroller
            // RecyclerView throws IllegalStateException for an observer that is not registered, so
            // a repeated call only logs a warning.
            try {
                adapter.unregisterAdapterDataObserver(scroller.adapterDataObserver)
            } catch (e: IllegalStateException) {
                logger.w(e)
            }
        }
    }
}
