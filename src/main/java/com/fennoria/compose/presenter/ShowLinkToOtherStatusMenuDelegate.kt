/*
 * Shows a dialog that lists the given statuses with the shared timeline row adapter and returns
 * the tapped one to the caller. Koin supplies the adapter factory, the account provider and a
 * media presenter built with this delegate's logger. The method inflates the list layout, puts the
 * click handlers into a config, builds the adapter from that config, adds the emoji image getter,
 * and then creates and shows the dialog. The row handler closes over a dialog variable that is
 * assigned only at the end.
 */
package com.fennoria.compose.presenter

import android.content.Context
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.compose.R
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import java.util.LinkedList
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class ShowLinkToOtherStatusMenuDelegate(
    private val logger: MyLogger,
) : KoinComponent {
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    private val accountProvider: AccountProvider by inject()
    private val mediaUrlPresenter: MediaUrlPresenter by inject {
        parametersOf(logger)
    }

    fun showStatusSelectMenu(
        activity: ComponentActivity,
        ab: IconAlertDialogBuilder,
        statusList: LinkedList<ListData>,
        onSelected: (ListData) -> Unit,
    ) {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.dialog_tweet_select, null)
        val list = customView.findViewById<RecyclerView>(R.id.list)
        RecyclerViewUtil.setupRecyclerView(list, activity)

        // Declared before the listeners so that the row click lambda can dismiss the dialog. It
        // stays null until create() runs at the end, which happens before any row can be tapped.
        var dialog: IconAlertDialog? = null
        val config = TimelineAdapterConfig()
        config.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
            onRootLayoutClick = { _, position, _ ->
                MyLog.ii("position[$position]")
                onSelected(statusList[position])
                dialog?.dismiss()
            },
            onMediaClick = { _, status, position, mediaIndex ->
                MyLog.ii("[$position][${status.type}]")
                mediaUrlPresenter.openMediaOfListData(activity, status, mediaIndex)
            },
        )
        config.myUserId = accountProvider.getMainAccountId()
        config.enableMute = false

        // No paging adapter is given, so the adapter is built directly over statusList.
        val adapter = timelineAdapterProvider.createTimelineAdapter(
            activity = activity,
            pagingListAdapter = null,
            accountIdWIN = AccountIdWIN.DEFAULT,
            statusArrayList = statusList,
            config = config,
            logger = logger,
            theme = Theme.currentTheme,
        )
        // The emoji getter needs the adapter instance, so it can only be set after creation, on
        // the same config object the adapter received.
        config.mImageGetter = EmojiImageGetterForRowAdapter(activity, adapter)

        list.adapter = adapter

        ab.setView(customView)
        // Cancel only closes the dialog; onSelected is never called on that path.
        ab.setNegativeButton(com.fennoria.common.R.string.common_cancel)
        dialog = ab.create()
        dialog.show()
    }
}
