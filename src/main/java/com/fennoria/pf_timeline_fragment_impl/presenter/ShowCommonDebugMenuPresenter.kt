/*
 * Shows a debug dialog for one ListData item, listing its id, type and toString text as menu
 * entries with empty click handlers, plus an OK button; nothing is shown while the fragment has no
 * activity.
 */
package com.fennoria.pf_timeline_fragment_impl.presenter

import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R

import jp.quasatro.util.toCommaSeparatedStringIfLong

class ShowCommonDebugMenuPresenter(private val f: PagerFragmentImpl) {
    fun showDebugMenu(data: ListData) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.addMenu(
            "id:${data.id.toCommaSeparatedStringIfLong()}",
            TPIcons.debugInfo
        ) {}
        builder.addMenu("ListData.Type:[${data.type}]", TPIcons.debugInfo) {}
        builder.addMenu("ListData.toString:[$data]", TPIcons.debugInfo) {}
        // Record data exists only on QueryListData, so other item types get just three entries.
        if (data is QueryListData) {
            builder.addMenu("ListData.recordData:[${data.recordData}]", TPIcons.debugInfo) {}
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }
}
