/*
 * Binds one picker row made of ten fixed image views and maps between those views and the row's
 * data. For taps, a view id becomes a slot index through resolveImageViewIndex, and then a
 * position in the item through the TAG_INDEX_IN_ITEM tag. For drags, an x coordinate becomes a
 * visible slot. For lookups, a slot is found by its TAG_EMOJI_SHORTCODE tag. These tags are read
 * here but never set here.
 */
package com.fennoria.custom_emoji_picker.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.custom_emoji_picker.FixedImageView
import com.fennoria.custom_emoji_picker.R
import com.fennoria.custom_emoji_picker.databinding.ListRowCustomEmojiPickerBinding

import jp.quasatro.util.MyLog

class CustomEmojiPickerAdapterViewHolder(
    val binding: ListRowCustomEmojiPickerBinding,
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Array order matches resolveImageViewIndex, with emoji1 at 0 through emoji10 at 9, so the two
     * must change together.
     */
    val imageViews: Array<FixedImageView> = arrayOf(
        binding.emoji1,
        binding.emoji2,
        binding.emoji3,
        binding.emoji4,
        binding.emoji5,
        binding.emoji6,
        binding.emoji7,
        binding.emoji8,
        binding.emoji9,
        binding.emoji10,
    )

    /**
     * Logs each slot's bounds, width, tags and visibility for layout debugging.
     */
    fun dump() {
        imageViews.forEachIndexed { index, view ->
            val indexInItem = view.getTag(R.id.TAG_INDEX_IN_ITEM)
            val shortcode = view.getTag(R.id.TAG_EMOJI_SHORTCODE)
            MyLog.dd("${MyLog.getCallerMethodName()}:  $index : ${view.left}-${view.right} [${view.width}] [$indexInItem] [$shortcode] " +
                "visibility[${view.visibility}]")
        }
    }

    /**
     * Returns null, after logging a warning, for any id outside the ten slots.
     */
    fun resolveImageViewIndex(viewId: Int): Int? {
        return when (viewId) {
            R.id.emoji1 -> 0
            R.id.emoji2 -> 1
            R.id.emoji3 -> 2
            R.id.emoji4 -> 3
            R.id.emoji5 -> 4
            R.id.emoji6 -> 5
            R.id.emoji7 -> 6
            R.id.emoji8 -> 7
            R.id.emoji9 -> 8
            R.id.emoji10 -> 9
            else -> {
                MyLog.ww("対象外のタップ: $viewId")
                null
            }
        }
    }

    /**
     * An out-of-range index gives -1, and a slot without an Int tag gives 0, so 0 cannot tell item
     * 0 apart from an untagged slot.
     */
    fun resolveIndexInRowFromImageViewIndex(imageViewIndex: Int): Int {
        if (imageViewIndex < 0 || imageViewIndex >= imageViews.size) {
            // 範囲外補正
            return -1
        }
        val indexInItem = imageViews[imageViewIndex].getTag(R.id.TAG_INDEX_IN_ITEM) as? Int
        MyLog.dd("resolveIndex[$imageViewIndex=>$indexInItem]")
        return indexInItem ?: 0
    }

    /**
     * Negative x gives 0, and x past the last visible right edge gives that view's index.
     * Otherwise it returns the first visible slot whose left..right range holds x, so a shared
     * edge goes to the lower index, or -1 in a gap. Example: slots at 0-100 and 100-200 give index
     * 0 for x=100 and index 1 for x=250.
     */
    fun resolveDropTargetImageViewIndex(x: Int): Int {
        if (x < 0) {
            // 範囲外補正
            return 0
        }

        // 有効カラムの最後の右端を取得する
        val lastViewRight = imageViews.lastOrNull { it.visibility == View.VISIBLE }?.right ?: 0
        // With no visible view, lastViewRight is 0, so any positive x returns -1 from indexOfLast.
        if (x > lastViewRight) {
            // 範囲外補正
            return imageViews.indexOfLast { it.visibility == View.VISIBLE }
        }

        imageViews.forEachIndexed { index, view ->
            if (view.visibility == View.VISIBLE && view.left <= x && x <= view.right) {
                return index
            }
        }
        return -1
    }

    /**
     * Returns the first slot whose tag equals the shortcode, whether or not that slot is visible.
     */
    fun resolveImageViewOfShortcode(shortcode: String): ImageView? {
        imageViews.forEach { view ->
            if (view.getTag(R.id.TAG_EMOJI_SHORTCODE) == shortcode) {
                return view
            }
        }
        return null
    }
}
