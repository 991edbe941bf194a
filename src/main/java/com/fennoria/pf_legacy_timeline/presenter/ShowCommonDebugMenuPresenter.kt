/*
 * Shows a debug dialog for one list item, closed by an OK button. It has info rows for the item's
 * ID, type and string form, plus a row with its record data when the item is a QueryListData.
 * Every row's click handler is empty.
 */
package com.fennoria.pf_legacy_timeline.presenter

import com.fennoria.common.R
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import jp.quasatro.util.toCommaSeparatedStringIfLong

class ShowCommonDebugMenuPresenter(private val f: PagerFragmentImpl) {
    fun showDebugMenu(data: ListData) {
        // Returns without showing anything when the fragment has no activity, since the dialog
        // builder is created from that activity.
        val activity = f.activity ?: return
        val iconAlertDialogBuilder: IconAlertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()

        // ID
        iconAlertDialogBuilder.addMenu(
            MenuIcon(TPIcons.debugInfo),
            "id:${data.id.toCommaSeparatedStringIfLong}"
        ) {
        }

        // ListData.type
        iconAlertDialogBuilder.addMenu(
            MenuIcon(TPIcons.debugInfo),
            "ListData.Type:[${data.type}]"
        ) {
        }

        // ListData.toString()
        iconAlertDialogBuilder.addMenu(
            MenuIcon(TPIcons.debugInfo),
            "ListData.toString:[${data}]"
        ) {
        }

        // QueryListData の場合は、レコードデータも表示
        if (data is QueryListData) {
            // The is-check above smart-casts data, which is what makes getRecordData callable
            // here.
            iconAlertDialogBuilder.addMenu(
                MenuIcon(TPIcons.debugInfo),
                "ListData.recordData:[${data.getRecordData()}]"
            ) {
            }
        }

        iconAlertDialogBuilder.setPositiveButton(R.string.common_ok)

        // デバッグメニュー表示
        iconAlertDialogBuilder.show()
    }
}
