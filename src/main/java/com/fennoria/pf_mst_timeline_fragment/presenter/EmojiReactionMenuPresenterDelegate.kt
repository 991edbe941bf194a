/*
 * Builds the adapter for the emoji reaction dialog's list and caps the list's height. The image
 * getter's callback refers to an adapter that is declared before it is built, so that each loaded
 * emoji image can trigger notifyDataSetChanged. That callback relies on the assignment on the next
 * line having run first. The height cap keeps a long list within about 80 percent of the
 * application area.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import android.view.View

import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.TkUtil

class EmojiReactionMenuPresenterDelegate(private val f: TimelineFragment) {
    private val logger = f.logger

    fun prepareListViewLayout(layout: View, context: Context, items: List<EmojiReactionItem>) {
        // The image getter redraws the list when an emoji image is loaded
        lateinit var adapter: EmojiReactionDialogAdapter
        val fragment = f
        val activity = fragment.requireActivity()
        // The lambda captures the lateinit adapter; calling it before the following assignment
        // would throw.
        val imageGetter = EmojiImageGetterWithRedrawLogic(activity) {
            adapter.notifyDataSetChanged()
        }
        adapter = EmojiReactionDialogAdapter(context, android.R.layout.simple_list_item_1, items, logger, imageGetter)

        val listView = layout.findViewById<MyDialogListView>(R.id.list).apply {
            this.adapter = adapter
        }

        // Limit the list height to the rows that fit on the screen
        val displaySize = DisplayUtil.getApplicationAreaSize(context)
        val titleDialogHeight = TkUtil.dipToPixel(context, 160)
        val rowHeight = TkUtil.dipToPixel(context, 56)
        // Example: with a 2000px area and a density of 2, the title takes 320px and a row 112px;
        // the available height is 1600 - 320 = 1280px, and maxCount is 11.
        val availableHeight = (displaySize.y * 0.80f - titleDialogHeight).toInt() // 80% of the application area height
        val maxCount = availableHeight / rowHeight
        logger.dd(
            "maxCount: " + maxCount +
                    ", availableHeight: " + availableHeight +
                    ", displayHeight: " + displaySize.y
        )

        // A list that exactly fills maxCount rows is also fixed in height; with the numbers above,
        // 11 or more items give 11 * 112 = 1232px.
        if (adapter.count >= maxCount) {
            val params = listView.layoutParams
            params.height = rowHeight * maxCount
            listView.layoutParams = params
        }
    }
}
