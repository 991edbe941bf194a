package com.fennoria.timeline_renderer_api

import android.app.Activity
import androidx.fragment.app.Fragment
import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList

/**
 * render gets the holder, its position and the row's data; the properties expose the host the
 * renderer draws from. fragment is null where the rows are not shown in a timeline fragment.
 */
interface TimelineRenderer {
    fun render(holder: TimelineAdapterViewHolder, position: Int, listData: ListData)

    val fragment: Fragment?

    val items: LinkedList<ListData>

    val activity: Activity

    val config: TimelineAdapterConfig
}
