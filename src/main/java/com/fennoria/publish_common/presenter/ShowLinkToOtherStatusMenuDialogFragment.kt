/*
 * Shows a dialog that lists the given statuses in a timeline-style RecyclerView and reports which
 * one the user taps. The title, list and callback come in through the constructor, while the
 * account provider, media presenter and adapter provider are injected by Koin on first use.
 * onCreateDialog builds the adapter config, creates the adapter with it, and then adds an emoji
 * image getter to that same config before building the dialog. A row tap calls onSelected with
 * statusList[pos] and closes the dialog, while a picture tap opens the media and leaves the dialog
 * open.
 */
package com.fennoria.publish_common.presenter

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.publish_common.R
import com.fennoria.shared_core.ui.ConstructorArgsDialogFragment
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import java.util.LinkedList

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

class ShowLinkToOtherStatusMenuDialogFragment(private val title: String, private val statusList: LinkedList<ListData>, private val onSelected: (ListData) -> Unit) : ConstructorArgsDialogFragment() {

    // For the system's re-creation only; ConstructorArgsDialogFragment closes such a copy.
    constructor() : this("", LinkedList(), {})

    companion object {
        fun newInstance(title: String, statusList: LinkedList<ListData>, onSelected: (ListData) -> Unit): ShowLinkToOtherStatusMenuDialogFragment {
            return ShowLinkToOtherStatusMenuDialogFragment(title, statusList, onSelected)
        }
    }
    private val logger = MyLogger("")
    private val accountProvider: AccountProvider by inject()
    /**
     * Resolved on first access, with logger passed as its Koin parameter.
     */
    private val mediaUrlPresenter: MediaUrlPresenter by inject {
        parametersOf(logger)
    }
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.dialog_tweet_select, null)
        val activity = requireActivity()
        val builder = createIconAlertDialogBuilderFromIconProvider(activity).apply {
            setTitle(title)
        }

        // The !! fails at once if the layout has no R.id.list.
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)!!
        RecyclerViewUtil.setupRecyclerView(recyclerView, activity)

        // the row click handler closes the dialog created below
        var dialog: IconAlertDialog? = null
        // dialog is declared before it is assigned so the click lambda can capture it. The lambda
        // reads dialog only at tap time, and by then builder.create() has set it. Row positions
        // index statusList directly, so the adapter must keep the list's order.
        dialog = run {
            val config = TimelineAdapterConfig().apply {
                onRowClickListeners = TimelineAdapter.OnRowClickListeners(
                    onClick = { _, pos, _ ->
                        MyLog.ii("position[" + pos + "]")
                        val listData = statusList[pos]
                        onSelected(listData)
                        dialog?.dismiss()
                    },
                    onClickPicture = { _, listData, pos, imageIndex ->
                        MyLog.ii("[" + pos + "][" + listData.type + "]")
                        mediaUrlPresenter.openMediaOfListData(activity, listData, imageIndex)
                    }
                )
                myUserId = accountProvider.mainAccountId
                enableMute = false
            }
            val timelineAdapter = timelineAdapterProvider.createTimelineAdapter(
                context = activity,
                fragment = null,
                accountIdWIN = AccountIdWIN.DEFAULT,
                statusList = statusList,
                config = config,
                logger = logger,
                theme = Theme.currentTheme,
            )
            // This is set after the adapter is created because the getter takes the adapter. The
            // adapter holds this same config object, so it still sees the getter.
            config.mImageGetter = EmojiImageGetterForRowAdapter(activity, timelineAdapter)
            recyclerView.adapter = timelineAdapter
            builder.setView(view)
            builder.setNegativeButton(com.fennoria.common.R.string.common_cancel)
            builder.create()
        }
        // Returns the platform Dialog, which sits two levels inside the IconAlertDialog wrapper.
        return dialog.alertDialog.alertDialog
    }
}
