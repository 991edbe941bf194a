/*
 * Fills an emoji reaction dialog's list view and caps its height. The adapter is built with an
 * emoji image getter whose redraw callback refreshes that same adapter. The list is then limited
 * to as many 56dp rows as fit in 80% of the application area once a 160dp allowance is subtracted.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.view.View
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.R
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.pf_core.PagerFragmentImpl
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class EmojiReactionMenuPresenterDelegate(private val f: PagerFragmentImpl) {
    private val logger: MyLogger = f.logger

    fun prepareListViewLayout(
        layout: View,
        context: Context,
        items: List<EmojiReactionItem>
    ) {
        // lateinit breaks the cycle: the getter's callback needs the adapter, and the adapter
        // needs the getter. The callback must not run before the assignment below.
        lateinit var adapter: EmojiReactionDialogAdapter
        val emojiImageGetter = EmojiImageGetterWithRedrawLogic(f.requireActivity()) {
            adapter.notifyDataSetChanged()
        }
        adapter =
            EmojiReactionDialogAdapter(context, android.R.layout.simple_list_item_1, items, logger, emojiImageGetter)

        val listView = layout.findViewById<View>(R.id.list) as MyDialogListView
        listView.adapter = adapter

        val displaySize = DisplayUtil.getApplicationAreaSize(context)
        val itemHeight = TkUtil.dipToPixel(context, 160)
        // Example: if the area is 2000px high, 160dp is 320px and 56dp is 112px, then
        // availableHeight is 1280 and maxCount is 1280 / 112 = 11.
        val availableHeight = (displaySize.y * 0.8f - itemHeight).toInt()
        val rowHeight = TkUtil.dipToPixel(context, 56)
        val maxCount = availableHeight / rowHeight
        logger.dd { "maxCount: $maxCount, availableHeight: $availableHeight, displayHeight: ${displaySize.y}" }
        // 最大表示数より少なければそのまま。多ければ最大数でいったん固定。
        if (adapter.count >= maxCount) {
            val params = listView.layoutParams
            params.height = rowHeight * maxCount
            listView.layoutParams = params
        }
    }
}
