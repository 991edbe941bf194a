/*
 * Row holder for the lists adapter that switches a row between three layouts: a bare spacer, a
 * simple label with name and color indicator, and a full status row. Each mode sets every view it
 * relies on, because a recycled holder may still carry the previous mode's visibility.
 */
package com.fennoria.pf_timeline.lists

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.pf_timeline.databinding.ListRowListsBinding
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder

internal class ListsAdapterViewHolder(val binding: ListRowListsBinding): RecyclerView.ViewHolder(binding.root) {
    val backgroundHolder = BackgroundHolder()
    /**
     * Resolved once per holder from the row's context, not on each bind.
     */
    val selectableItemBackgroundId = SharedResourceUtil.getSelectableItemBackgroundResourceId(binding.root.context)

    /**
     * Toggles the eight status views but never the dummy spacer, so each public mode must set the
     * spacer itself.
     */
    private fun showStatusArea(enabled: Boolean) {
        val visibility = if (enabled) View.VISIBLE else View.GONE
        binding.let {
            it.leftColorLabelIndicator.visibility = visibility
            it.thumbImage.visibility = visibility
            it.nameLineText.visibility = visibility
            it.bodyText.visibility = visibility
            it.memberCountLineText.visibility = visibility
            it.addToTabImageView.visibility = visibility
            it.statusAreaLeftTopSpace.visibility = visibility
            it.statusAreaLeftBottomSpace.visibility = visibility
        }
    }

    fun showAsDummySpacerMode() {
        showStatusArea(false)
        binding.dummySpacer.visibility = View.VISIBLE
    }

    /**
     * Hides all eight status views first, then shows four of them again.
     */
    fun showAsSimpleLabelMode() {
        showStatusArea(false)
        binding.statusAreaLeftTopSpace.visibility = View.VISIBLE
        binding.nameLineText.visibility = View.VISIBLE
        binding.statusAreaLeftBottomSpace.visibility = View.VISIBLE
        binding.leftColorLabelIndicator.visibility = View.VISIBLE
        binding.dummySpacer.visibility = View.GONE
    }

    fun showAsStatusMode() {
        showStatusArea(true)
        binding.dummySpacer.visibility = View.GONE
    }
}
