/*
 * Adapts the renderer's row items to a RecyclerView of emoji picker rows. Binding is handed to the
 * renderer, while clicks, long clicks and drag gestures are routed to the optional listeners in
 * the renderer's config. Each view holder is wired once when created: this adapter is the click
 * and long-click listener on its controls, and each emoji image view also gets an
 * EmojiDragViewListener. Every handler first maps the touched view back to an adapter position
 * through the attached RecyclerView and returns early when that position is negative. Drag
 * callbacks turn the vertical offset into a row shift with diffLines before reporting.
 */
package com.fennoria.custom_emoji_picker.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.fennoria.core.ui.adapter.CoreRendererDelegate
import com.fennoria.custom_emoji_picker.FixedImageView
import com.fennoria.custom_emoji_picker.R
import com.fennoria.custom_emoji_picker.databinding.ListRowCustomEmojiPickerBinding
import com.fennoria.custom_emoji_picker.model.EmojiCategory

import jp.quasatro.util.MyLogger

class CustomEmojiPickerAdapter(
    private val renderer: CustomEmojiPickerRenderer,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener,
    View.OnLongClickListener {

    private val logger: MyLogger = renderer.logger

    /**
     * Converts a vertical drag offset y into whole rows moved, using the image height as the row
     * height. A dead band of 70% of a row around zero counts as no move. With height 100 the
     * border is 70, so y=50 gives 0, y=150 gives (80/100+1)=1.8 truncated to 1, y=180 gives 2, and
     * y=-75 gives -1.
     */
    private fun diffLines(height: Int, y: Int): Int {
        val border = height * 0.7f
        return when {
            y < -border -> -((-y - border) / height + 1).toInt()
            y > border -> ((y - border) / height + 1).toInt()
            else -> 0
        }
    }

    /**
     * Gives the drag listener its gate. The result is true only when the config's callback reports
     * deck edit mode and the row holding the view belongs to the deck category. A missing callback
     * or an unresolved position yields false.
     */
    private fun isDeckEditMode(view: View): Boolean {
        if (renderer.config.onRowClickListeners?.isDeckEditMode?.invoke() != true) {
            return false
        }
        val itemPosition = getItemPosition(view)
        if (itemPosition < 0) {
            return false
        }
        val item = renderer.items[itemPosition]
        return item.category == EmojiCategory.deck
    }

    /**
     * Set only while attached, so getItemPosition can resolve positions through the live
     * RecyclerView. It is null again after detach.
     */
    private var mRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    //--------------------------------------------------------------------------------
    // 汎用
    //--------------------------------------------------------------------------------

    // 指定のviewのアダプター内でのポジションを得る
    private fun getItemPosition(view: View): Int {
        return CoreRendererDelegate.getItemPosition(view, mRecyclerView, renderer.items.size, logger)
    }

    //--------------------------------------------------------------------------------
    // リサイクラーView
    //--------------------------------------------------------------------------------

    val items: List<RowRenderItem>
        get() = renderer.items

    //--------------------------------------------------------------------------------
    // リサイクラーViewのコールバック
    //--------------------------------------------------------------------------------

    override fun getItemCount(): Int {
        return renderer.items.size
    }

    /**
     * Listeners are installed once per holder rather than on every bind. Because of this, every
     * handler looks up the holder's current position when the event fires instead of capturing
     * one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomEmojiPickerAdapterViewHolder {
        val binding = ListRowCustomEmojiPickerBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        val root = binding.root
        val adapterViewHolder = CustomEmojiPickerAdapterViewHolder(binding)

        // 仮想行のリスナーをセット
        binding.virtualRow.setOnClickListener(this)
        binding.virtualRow.setOnLongClickListener(this)

        val imageViews = adapterViewHolder.imageViews
        for (imageView in imageViews) {
            // リスナーをセット
            imageView.setOnClickListener(this)
            imageView.setOnLongClickListener(this)

            // The lambdas capture the root and holder, not a position. A recycled holder therefore
            // still reports the row it currently shows.
            val listener = EmojiDragViewListener(
                imageView,
                logger,
                { isDeckEditMode(root) },
                callback@{ x, y ->
                    onMoveTo(root, imageView, x, y, adapterViewHolder)
                },
                callback@{
                    onDragStart(root, imageView, adapterViewHolder)
                },
                callback@{ x, y ->
                    onDragging(root, imageView, x, y)
                },
                callback@{
                    handleDragEnd()
                },
            )
            imageView.setOnTouchListener(listener)
        }

        binding.categoryNameText.setOnClickListener(this)
        binding.toggleCategoryButton.setOnClickListener(this)
        binding.deckEditModeButton.setOnClickListener(this)

        // タグにViewHolderをセット
        root.tag = adapterViewHolder

        return adapterViewHolder
    }

    private fun handleDragEnd() {
        renderer.config.onRowClickListeners?.onDragEnd?.invoke()
    }

    /**
     * Reports the estimated target row as the current row plus the line shift. For example, row 5
     * with height 100 and y=180 reports row 7.
     */
    private fun onDragging(root: FrameLayout, imageView: ImageView, x: Int, y: Int) {
        val diffLines = diffLines(imageView.height, y)
        val pair = getItemPosition(root).takeIf { it >= 0 } ?: return

        renderer.config.onRowClickListeners?.onDragging?.invoke(x, y, pair + diffLines)
    }

    /**
     * Maps the touched image view's id to its slot in the holder, then to an index in the row's
     * emojiWithSizes. It hands that emoji to onDragStart. Nothing is reported when the id does not
     * resolve to a slot.
     */
    private fun onDragStart(root: FrameLayout, imageView: ImageView, adapterViewHolder: CustomEmojiPickerAdapterViewHolder) {
        val position = getItemPosition(root).takeIf { it >= 0 } ?: return
        val item = renderer.items[position]

        adapterViewHolder.resolveImageViewIndex(imageView.id)?.let { imageViewIndex ->
            val indexInEmoji = adapterViewHolder.resolveIndexInRowFromImageViewIndex(imageViewIndex)
            val emoji = item.emojiWithSizes[indexInEmoji]
            renderer.config.onRowClickListeners?.onDragStart?.invoke(emoji)
        }
    }

    /**
     * Unlike onDragging, this passes the source row and the line shift as separate values, leaving
     * the target computation to the listener.
     */
    private fun onMoveTo(root: FrameLayout, imageView: ImageView, x: Int, y: Int, viewholder: CustomEmojiPickerAdapterViewHolder) {
        val diffLines = diffLines(imageView.height, y)
        val pair = getItemPosition(root).takeIf { it >= 0 } ?: return
        renderer.config.onRowClickListeners?.onDeckEmojiDropTo?.invoke(x, y, pair, diffLines)
    }

    /**
     * Holders of any other type are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is CustomEmojiPickerAdapterViewHolder) return
        val item = renderer.items[position]
        renderer.render(holder, position, item)
    }

    /**
     * The returned index comes from the view's TAG_INDEX_IN_ITEM tag alone. It falls back to 0
     * when the tag is absent or not an Int. The slot number is only written to the debug log next
     * to the tag.
     */
    private fun resolveIndex(indexInViewHolder: Int, view: View): Int {
        val tag: Int? = view.getTag(R.id.TAG_INDEX_IN_ITEM) as? Int
        logger.dd { "resolveIndex[$indexInViewHolder=>$tag]" }
        return tag ?: 0
    }

    /**
     * The ten emoji views pass the item, the row position and the tagged index to onClick. The
     * category name text and the toggle button both toggle the category. The deck edit button
     * calls toggleDeckEditMode directly, which must be non-null. Ids matching no branch produce no
     * call, and nothing happens when the config has no listeners.
     */
    override fun onClick(v: View) {
        val pair = getItemPosition(v).takeIf { it >= 0 } ?: return
        logger.dd { "onClick[$pair]" }

        val item = renderer.items[pair]
        renderer.config.onRowClickListeners?.also { listeners ->
            when (v.id) {
                R.id.emoji1 -> listeners.onClick?.invoke(item, pair, resolveIndex(0, v))
                R.id.emoji2 -> listeners.onClick?.invoke(item, pair, resolveIndex(1, v))
                R.id.emoji3 -> listeners.onClick?.invoke(item, pair, resolveIndex(2, v))
                R.id.emoji4 -> listeners.onClick?.invoke(item, pair, resolveIndex(3, v))
                R.id.emoji5 -> listeners.onClick?.invoke(item, pair, resolveIndex(4, v))
                R.id.emoji6 -> listeners.onClick?.invoke(item, pair, resolveIndex(5, v))
                R.id.emoji7 -> listeners.onClick?.invoke(item, pair, resolveIndex(6, v))
                R.id.emoji8 -> listeners.onClick?.invoke(item, pair, resolveIndex(7, v))
                R.id.emoji9 -> listeners.onClick?.invoke(item, pair, resolveIndex(8, v))
                R.id.emoji10 -> listeners.onClick?.invoke(item, pair, resolveIndex(9, v))
                R.id.category_name_text,
                R.id.toggle_category_button,
                -> {
                    listeners.onToggleCategory?.invoke(item, pair)
                }
                R.id.deck_edit_mode_button -> {
                    listeners.toggleDeckEditMode.invoke()
                }
            }
        }
    }

    /**
     * Returns true only when the view is one of the ten emoji views and the listener's onLongClick
     * exists and returns true. Every other case returns false, leaving the long press unconsumed.
     */
    override fun onLongClick(v: View): Boolean {
        val pair = getItemPosition(v).takeIf { it >= 0 } ?: return false
        logger.dd { "onLongClick[$pair]" }

        val item = renderer.items[pair]
        renderer.config.onRowClickListeners?.also { listeners ->
            when (v.id) {
                R.id.emoji1 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(0, v)) == true
                R.id.emoji2 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(1, v)) == true
                R.id.emoji3 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(2, v)) == true
                R.id.emoji4 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(3, v)) == true
                R.id.emoji5 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(4, v)) == true
                R.id.emoji6 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(5, v)) == true
                R.id.emoji7 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(6, v)) == true
                R.id.emoji8 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(7, v)) == true
                R.id.emoji9 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(8, v)) == true
                R.id.emoji10 -> return listeners.onLongClick?.invoke(item, pair, resolveIndex(9, v)) == true
            }
        }
        return false
    }

}
