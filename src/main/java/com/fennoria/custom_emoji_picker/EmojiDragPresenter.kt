/*
 * Drives drag-and-drop reordering of emoji in the pinned "deck" rows of the picker list.
 * startDragging shows a floating copy of the dragged emoji. moveFloatingEmojiImageView keeps that
 * copy under the finger and tints the candidate drop cell. onDeckEmojiDropTo turns the drop offset
 * into either a shift within the row or a move to another row, and either path ends in
 * moveDeckEmoji or unpinDeckEmoji on the activity view model. No drag state is held here: the
 * dragged emoji comes from activityViewModel.draggingEmojiWithSize, and row indexes into
 * historyRenderItems are used directly as RecyclerView layout positions. The move and drop calls
 * therefore do nothing unless that field is set and the source row is currently bound.
 */
package com.fennoria.custom_emoji_picker

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.custom_emoji_picker.adapter.CustomEmojiPickerAdapter
import com.fennoria.custom_emoji_picker.adapter.CustomEmojiPickerAdapterViewHolder
import com.fennoria.custom_emoji_picker.adapter.CustomEmojiPickerRendererUtil
import com.fennoria.custom_emoji_picker.adapter.RowRenderItem
import com.fennoria.custom_emoji_picker.databinding.FragmentCustomEmojiPickerBinding
import com.fennoria.custom_emoji_picker.model.EmojiCategory
import com.fennoria.domain.TPEmoji
import jp.quasatro.util.MyLogger
import kotlin.math.abs

/**
 * Every lookup goes through view holders that are bound right now. A row that has scrolled out of
 * view has no holder, so its positions cannot be resolved.
 */
class EmojiDragPresenter(
    private val f: CustomEmojiPickerFragment,
    private val activityViewModel: CustomEmojiPickerActivityViewModel,
    private val binding: FragmentCustomEmojiPickerBinding
) {
    private val mRecyclerView = binding.list
    private val logger: MyLogger = f.logger


    // ドラッグ中の絵文字の位置を更新する（ドラッグ元からの移動量を渡す）
    fun moveFloatingEmojiImageView(xDelta: Int, yDelta: Int, dropToRowIndex: Int) {
        // Returns without moving anything when no drag is active or the source image view cannot
        // be found, for example because its row is not bound.
        val draggingEmojiWithSize = activityViewModel.draggingEmojiWithSize ?: return

        val originalImageView = findOriginalImageViewFromDeck(draggingEmojiWithSize.emoji) ?: return
        val srcPos = IntArray(2)
        originalImageView.getLocationOnScreen(srcPos)
        val srcX = srcPos[0]
        val srcY = srcPos[1]

        val listPos = IntArray(2)
        mRecyclerView.getLocationOnScreen(listPos)
        val listX = listPos[0]
        val listY = listPos[1]
        // These values are the source image's offset from the list's top-left corner on screen.
        // Adding the drag delta gives the floating view's margins. For example, a source at screen
        // (300, 900) with the list at (0, 600) gives (300, 300), and a delta of (40, -20) then
        // gives margins of (340, 280).
        val diffX = srcX - listX
        val diffY = srcY - listY

        val floatingEmojiX = diffX + xDelta
        val floatingEmojiY = diffY + yDelta
        run {
            val floatingEmojiImageView = binding.floatingEmojiImageView
            val layoutParams = floatingEmojiImageView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.leftMargin = floatingEmojiX
            layoutParams.topMargin = floatingEmojiY
            // Only the width is refreshed on every move. The height is copied once, in
            // startDragging.
            layoutParams.width = originalImageView.width
            floatingEmojiImageView.layoutParams = layoutParams
        }

        // ドロップ先の背景変更
        clearBackgroundIndicator(dropToRowIndex, activityViewModel.historyRenderItems, mRecyclerView)
        if (dropToRowIndex >= 0 && dropToRowIndex < activityViewModel.historyRenderItems.size) {
            // The x value is worked out from the source image's left or right edge in its own row,
            // using the source height as the threshold. It is then applied to the target row's
            // cells, which assumes the rows share horizontal geometry.
            val absDropToX = _fixMoveToX(originalImageView, xDelta, originalImageView.height)

            val dropToItem = activityViewModel.historyRenderItems[dropToRowIndex]

            run {
                // ドロップ先がデッキ以外なら何もしない
                if (dropToItem.category != EmojiCategory.deck) {
                    logger.ww("ドロップ先がデッキ以外なので色変更しない[${dropToRowIndex}]")
                    // Because run is inline, this return, like the later ones in the block, leaves
                    // moveFloatingEmojiImageView itself and not just the block.
                    return
                }

                val dropToViewHolder = mRecyclerView.findViewHolderForLayoutPosition(dropToRowIndex)
                        as CustomEmojiPickerAdapterViewHolder
                // A negative result means no cell lies under the adjusted x. Indexes past
                // imageViews are rejected as well.
                val dropToImageViewIndex = dropToViewHolder.resolveDropTargetImageViewIndex(absDropToX)
                if (dropToImageViewIndex < 0 || dropToImageViewIndex >= dropToViewHolder.imageViews.size) {
                    logger.ww(
                        "ドロップ先候補が不明:" +
                                " imageViewIndex[${dropToImageViewIndex}]"
                    )
                    return
                }
                val dropToImageView = dropToViewHolder.imageViews[dropToImageViewIndex]

                if (dropToImageView.visibility != View.VISIBLE) {
                    logger.ww(
                        "ドロップ先候補が不明:" +
                                " dropToImageView.visibility[${dropToImageView.visibility}]"
                    )
                    return
                }
                // The colour is ARGB: a translucent reddish tint with alpha 0x40, which marks the
                // cell that would receive the drop.
                dropToImageView.setBackgroundColor(0x40FF8080)
            }
        } else {
            logger.ww("ドロップ先候補が不明:" + " dropToRowIndex[${dropToRowIndex}]")
        }
    }

    /**
     * A negative targetIndex clears every bound deck row. Otherwise only deck rows within two
     * positions of the target are cleared, which is five rows at most. Rows without a holder are
     * skipped by the safe cast, and hidden image views keep their background.
     */
    private fun clearBackgroundIndicator(
        targetIndex: Int,
        items: ArrayList<RowRenderItem>,
        list: RecyclerView
    ) {
        items.forEachIndexed { index, item ->
            if (item.category == EmojiCategory.deck) {
                if (targetIndex < 0 || abs(index - targetIndex) <= 2) { // 5行までくらい処理する
                    val viewOrNull = list.findViewHolderForLayoutPosition(index) as? CustomEmojiPickerAdapterViewHolder
                    viewOrNull?.imageViews?.forEach { imageView ->
                        if (imageView.visibility == View.VISIBLE) {
                            imageView.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                }
            }
        }
    }

    // ドロップ時
    fun onDeckEmojiDropTo(xDelta: Int, yDelta: Int, indexInItems: Int, diffLineCount: Int) {
        // indexInItems is the source row. diffLineCount is how many rows the finger moved, and its
        // sign picks the path: index 3 with diffLineCount -1 targets row 2.
        val draggingEmojiWithSize = activityViewModel.draggingEmojiWithSize ?: return
        val emoji = draggingEmojiWithSize.emoji

        val originalImageView = findOriginalImageViewFromDeck(draggingEmojiWithSize.emoji) ?: return
        val imageHeight = originalImageView.height
        // The percentage shows the vertical travel as a share of the image height; a yDelta of 50
        // on a 100-pixel image logs 50%.
        logger.dd { "dropTo($xDelta, $yDelta) height=$imageHeight (${(yDelta.toFloat() / imageHeight * 100f).toInt()}%) indexInItems[${indexInItems}], diffLines[${diffLineCount}]" }

        val fixedX = _fixMoveToX(originalImageView, xDelta, imageHeight)

        // The two row-changing branches make the same call and differ only in their log text.
        // Adding the signed count already points up or down.
        if (diffLineCount < 0) {
            logger.dd { " 上の行に移動する: x=${fixedX} diffLineCount=${-diffLineCount}" }
            _onDeckEmojiMoveToAnotherRow(emoji, indexInItems + diffLineCount, fixedX)
        } else if (diffLineCount > 0) {
            logger.dd { " 下の行に移動する: x=${fixedX} diffLineCount=$diffLineCount" }
            _onDeckEmojiMoveToAnotherRow(emoji, indexInItems + diffLineCount, fixedX)
        } else {
            logger.dd { " 行の中で移動する" }

            val viewHolder = mRecyclerView.findViewHolderForLayoutPosition(indexInItems) as CustomEmojiPickerAdapterViewHolder

            viewHolder.dump()

            // ドラッグ元のIndex
            val imageViewIndex = viewHolder.resolveImageViewIndex(originalImageView.id) ?: return
            // An image view slot and an item position in the row are different indexes, so both
            // the source and the target are converted before the difference is taken.
            val indexInRow = viewHolder.resolveIndexInRowFromImageViewIndex(imageViewIndex)

            // ドロップ先のIndex
            val dropToImageViewIndex = viewHolder.resolveDropTargetImageViewIndex(fixedX)
            val lineStr = if (xDelta < 0) "左端" else "右端"
            if (dropToImageViewIndex < 0) {
                logger.ww("$lineStr"+"がかかってるところが見つからない($fixedX)")
                return
            }
            // Dropping onto the emoji's own slot is a no-op.
            if (dropToImageViewIndex == imageViewIndex) {
                logger.dd { "$lineStr"+"がかかってるところが同一絵文字なので何もしない" }
                return
            }
            val targetIndexInRow = viewHolder.resolveIndexInRowFromImageViewIndex(dropToImageViewIndex)
            logger.dd {
                "$lineStr"+"がかかってるところまで移動する: x[$fixedX]," +
                        " targetImageViewIndex=$dropToImageViewIndex targetImageViewIndexInRow=$targetIndexInRow"
            }
            // The shift is relative. A source at row position 1 dropped on position 4 calls
            // moveDeckEmoji(emoji, 3), and dropping it on position 0 calls it with -1.
            _onDeckEmojiMoveTo(emoji, targetIndexInRow - indexInRow)
        }

    }

    /**
     * This returns an x in the row's coordinate space. A delta strictly inside plus or minus half
     * the image height counts as a centre drop and yields the image's midpoint. Larger deltas
     * start from the nearer edge and give back 20% of the height. With height 100: a delta of 30
     * gives left + width/2, a delta of 80 gives right + 60, and a delta of -60 gives left - 40.
     */
    fun _fixMoveToX(imageView: ImageView, xDelta: Int, imageHeight: Int): Int {
        val centerLineWidth = imageHeight * 0.5f // 絵文字画像の中心付近は中央扱いとする
        if (-centerLineWidth < xDelta && xDelta < centerLineWidth) {
            val fixedX = imageView.left + imageView.width / 2 // 中央の場合は画像中央を指定
            return fixedX
        }

        // 中心付近を外れた場合は、移動量を画像の高さの20%だけ差し引いて画像の外側に寄せる
        val nearFixWidth = (imageHeight * 0.2f).toInt()
        val fixedX: Int
        if (xDelta < 0) {
            // 左方向: 左端から左に寄せる
            val calcResult = (xDelta + nearFixWidth).coerceAtMost(0)
            fixedX = imageView.left + calcResult
        } else {
            // 右方向: 右端から右に寄せる
            val calcResult = (xDelta - nearFixWidth).coerceAtLeast(0)
            fixedX = imageView.right + calcResult
        }
        return fixedX
    }

    /**
     * The emoji is matched by shortcode in the first deck row that contains it, and that row index
     * is taken to be the holder's layout position. It returns null when the emoji is in no deck
     * row or its image view is not bound.
     */
    private fun findOriginalImageViewFromDeck(emoji: TPEmoji): ImageView? {
        val rowIndex = activityViewModel.historyRenderItems.indexOfFirst { item ->
            item.category == EmojiCategory.deck &&
                    item.emojiWithSizes.any { it.emoji.shortcode == emoji.shortcode }
        }
        if (rowIndex < 0) {
            logger.dd { "対象の絵文字が見つかりません: ${emoji.shortcode}" }
            return null
        }

        val listViewHolder = mRecyclerView.findViewHolderForLayoutPosition(rowIndex) as CustomEmojiPickerAdapterViewHolder
        val originalImageView = listViewHolder.resolveImageViewOfShortcode(emoji.shortcode)
        if (originalImageView == null) {
            logger.dd { "ドラッグ元のImageViewが見つかりません: ${emoji.shortcode}" }
            return null
        }
        return originalImageView
    }

    /**
     * targetRowIndex is a list row, and x is a pixel position computed by _fixMoveToX.
     */
    private fun _onDeckEmojiMoveToAnotherRow(emoji: TPEmoji, targetRowIndex: Int, x: Int) {
        logger.dd { "${emoji.shortcode} を $targetRowIndex 行の X=($x) の位置に移動する" }
        val activity = f.activity
        // A negative row means the drag went above the first row of the list.
        if (targetRowIndex < 0) {
            logger.dd { "移動先が不明" }
            Toast.makeText(activity, "移動先がわからないよう.", Toast.LENGTH_SHORT).show()
            return
        }
        val targetViewHolder = mRecyclerView.findViewHolderForLayoutPosition(targetRowIndex) as? CustomEmojiPickerAdapterViewHolder
        // When the target row is not bound, both indexes fall back to -1. The code does not stop
        // here, so a drop far below the deck can still reach the unpin branch.
        val dropToImageViewIndex = targetViewHolder?.resolveDropTargetImageViewIndex(x) ?: -1
        val indexInRow = targetViewHolder?.resolveIndexInRowFromImageViewIndex(dropToImageViewIndex) ?: -1
        targetViewHolder?.dump()
        logger.dd { "ドロップ先のImageViewIndex=$dropToImageViewIndex, アイテムIndex=$indexInRow" }
        // Only a bound row whose cells cannot be resolved is rejected at this point. An unbound
        // row inside the deck is rejected later, when no target emoji is found.
        if (indexInRow < 0 && targetViewHolder != null) {
            logger.dd { "移動先が不明" }
            Toast.makeText(activity, "移動先がわからないよう..", Toast.LENGTH_SHORT).show()
            return
        }

        // デッキエリアの最下行を取得
        val rowIndexOfDeckEnd = activityViewModel.historyRenderItems.indexOfLast { item ->
            item.category == EmojiCategory.deck
        }

        // デッキの最下位置より下は無理なのでピン留め解除する
        if (targetRowIndex > rowIndexOfDeckEnd) {
            // 範囲を超えていたらピン留め解除する
            logger.dd { "移動先がデッキエリアの一番下を超えていたらピン留め解除する[$targetRowIndex, $rowIndexOfDeckEnd]" }

            // Any drop below the last deck row unpins the emoji instead of moving it. With deck
            // rows 0 to 2, a target of row 4 unpins.
            Toast.makeText(activity, "ピン留めを解除しました", Toast.LENGTH_SHORT).show()

            // 解除処理
            activityViewModel.unpinDeckEmoji(emoji)

            // Tabの再描画
            activityViewModel.historyTabUpdatedEvent.call()
            // Both update events are fired so that both tabs redraw after the emoji leaves the
            // deck.
            activityViewModel.customEmojiTabUpdatedEvent.call()
            return
        }

        // ドロップ先絵文字（＝移動先を決定する）
        val targetEmoji = if (indexInRow < 0) null else _findEmojiAt(targetRowIndex, indexInRow)
        // This is also reached for an unbound target row inside the deck, because indexInRow is -1
        // in that case.
        if (targetEmoji == null) {
            Toast.makeText(activity, "移動先がわからないよう...", Toast.LENGTH_SHORT).show()
            return
        }

        // Rather than being placed at a pixel position, the emoji is moved to the target emoji's
        // position in the deck order.
        _moveEmojiRelative(emoji, targetEmoji)
    }

    /**
     * Here x is an item index within the row, not pixels. The rows are read from the adapter's
     * items, and only the upper bounds are checked, so callers pass non-negative values.
     */
    private fun _findEmojiAt(targetRowIndex: Int, x: Int): TPEmoji? {
        val adapter = mRecyclerView.adapter as CustomEmojiPickerAdapter
        val items = adapter.items

        if (targetRowIndex >= items.size) {
            logger.dd { "移動先が不明(3): items.size=${items.size}, dropToRowIndex=${targetRowIndex}" }
            return null
        }

        val item = items[targetRowIndex]
        if (x >= item.emojiWithSizes.size) {
            logger.dd { "移動先が不明(4): items[dropToRowIndex].emojiWithSizes.size=${item.emojiWithSizes.size}, indexInRow=${x}" }
            return null
        }
        val dropToEmoji = item.emojiWithSizes[x].emoji
        return dropToEmoji
    }

    private fun _onDeckEmojiMoveTo(emoji: TPEmoji, relativeX: Int) {
        logger.dd { "onMoveTo: ${emoji.shortcode} を $relativeX だけ移動する" }
        activityViewModel.moveDeckEmoji(emoji, relativeX)
    }

    /**
     * Both emoji are found by shortcode in the filtered deck list, and the difference between
     * their positions becomes the shift. Moving from 2 onto 7 gives +5. The zero check runs first,
     * so if both emoji are missing, both indexes are -1 and the call returns quietly before the
     * not-found checks log anything.
     */
    private fun _moveEmojiRelative(fromEmoji: TPEmoji, dropToEmoji: TPEmoji) {
        val emojis = activityViewModel.filteredCategoryToEmojis
        val emojisInCategory = emojis[EmojiCategory.deck]
        if (emojisInCategory == null) {
            logger.ee("emoji not found. category[${EmojiCategory.deck}]")
            return
        }

        val indexInCategory = emojisInCategory.indexOfFirst { it.shortcode == fromEmoji.shortcode }
        val pivotIndexInCategory = emojisInCategory.indexOfFirst { it.shortcode == dropToEmoji.shortcode }

        val xDelta = pivotIndexInCategory - indexInCategory
        logger.dd { "indexInCategory[${indexInCategory}](${fromEmoji.shortcode}) -> [${pivotIndexInCategory}](${dropToEmoji.shortcode}): diff=${xDelta}" }

        if (xDelta == 0) {
            logger.dd { "移動量が0なので何もしない" }
            return
        }

        if (indexInCategory < 0) {
            logger.ee("emoji not found. shortcode[${fromEmoji.shortcode}]")
            return
        }
        if (pivotIndexInCategory < 0) {
            logger.ee("emoji not found. shortcode[${dropToEmoji.shortcode}]")
            return
        }

        activityViewModel.moveDeckEmoji(fromEmoji, xDelta)
    }

    fun startDragging(draggingEmojiWithSize: RowRenderItem.EmojiWithSize) {
        run {
            val floatingEmojiImageView = binding.floatingEmojiImageView
            floatingEmojiImageView.visibility = View.VISIBLE
            // The image is loaded and shown before the source lookup. This means a failed lookup
            // leaves the view visible but does not size it.
            CustomEmojiPickerRendererUtil.load(
                floatingEmojiImageView,
                draggingEmojiWithSize.emoji,
                f.requireActivity()
            )
            val originalImageView = findOriginalImageViewFromDeck(draggingEmojiWithSize.emoji) ?: return
            // The size is copied from the source's layout params, not its measured size. Then a
            // move with zero delta and row -1 places the copy exactly over the source and clears
            // all deck tints, and a translucent bluish background marks it as the dragged item.
            floatingEmojiImageView.layoutParams.height = originalImageView.layoutParams.height
            floatingEmojiImageView.layoutParams.width = originalImageView.layoutParams.width

            // Initial position
            moveFloatingEmojiImageView(0, 0, -1)

            // Background color
            floatingEmojiImageView.setBackgroundColor(0x408080FF)
        }
    }

    /**
     * This hides the floating copy and clears the tints on every bound deck row. It does not reset
     * draggingEmojiWithSize, which lives in the view model.
     */
    fun stopDragging() {
        run {
            val floatingEmojiImageView = binding.floatingEmojiImageView
            floatingEmojiImageView.visibility = View.GONE
            clearBackgroundIndicator(-1, activityViewModel.historyRenderItems, mRecyclerView)
        }
    }
}
