/*
 * Holds the settings a lists adapter reads when it binds rows: an optional image getter for HTML
 * text and optional row callbacks.
 */
package com.fennoria.pf_timeline.lists

import android.text.Html
import android.view.View
import com.fennoria.db_api.listdata.ListData

internal class ListsAdapterConfig {
    /**
     * Every callback defaults to null, so a caller sets only the ones it handles.
     */
    data class OnRowClickListeners(
            val onClick: ((ListData, Int, View) -> Unit)? = null,
            val onLongClick: ((ListData, Int, View) -> Boolean)? = null,
            val onClickThumbnail: ((ListData, Int) -> Unit)? = null,
            val onLongClickThumbnail: ((ListData, Int) -> Boolean)? = null,
            val onCheckedChangingListener: ((ListData, Int, Boolean, () -> Unit) -> Unit)? = null
    )

    var mImageGetter: Html.ImageGetter? = null
    var onRowClickListeners: OnRowClickListeners? = null
}
