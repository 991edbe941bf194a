/*
 * Binds one RowRenderItem into a reused row view holder. render switches on the item's mode, and
 * each mode branch sets the visibility of the label, the toggle button, the deck edit button and
 * the emoji line, so nothing left from an earlier binding survives. It then tints the whole row
 * when a deck category is in edit mode. Emoji rows go through renderEmojis, which fills a fixed
 * pool of EMOJI_COUNT_LIMIT image slots from the item's emojiWithSizes. The deck edit flag, the
 * filtered emojis and the pinned check are read from the activity's view model at bind time, so
 * mActivity must be a CustomEmojiPickerActivity or the cast throws.
 */
package com.fennoria.custom_emoji_picker.adapter

import org.koin.core.component.KoinComponent
import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.fennoria.custom_emoji_picker.CustomEmojiPickerActivity
import com.fennoria.custom_emoji_picker.R
import com.fennoria.custom_emoji_picker.model.EmojiCategory
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedResourceUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class CustomEmojiPickerRenderer(
    private val mActivity: FragmentActivity,
    val items: List<RowRenderItem>,
    val config: CustomEmojiPickerAdapterConfig,
    val logger: MyLogger,
) : KoinComponent {
    /**
     * Resolved once at construction; it is the background the deck edit button falls back to
     * whenever edit mode is not active.
     */
    private val selectableItemBackgroundId = SharedResourceUtil.getSelectableItemBackgroundResourceId(mActivity)

    @SuppressLint("SetTextI18n")
    fun render(viewHolder: CustomEmojiPickerAdapterViewHolder, position: Int, item: RowRenderItem) {
        when (item.mode) {
            RowRenderItem.Mode.CategoryName -> {
                // カテゴリ名表示
                viewHolder.binding.categoryNameText.visibility = View.VISIBLE
                viewHolder.binding.categoryNameText.text = item.category.rawValue
                viewHolder.binding.emojiLine.visibility = View.GONE

                // Only the deck header row shows the edit button. Other headers hide it explicitly
                // because the holder may last have shown the deck header.
                if (item.category == EmojiCategory.deckRenderItem) {
                    // デッキ編集モードを有効化するためのメニューを表示
                    renderDeckEditModeButton(viewHolder.binding.deckEditModeButton)
                } else {
                    viewHolder.binding.deckEditModeButton.visibility = View.GONE
                }

                // closed is tri-state: true means collapsed and shows the maximize icon, false
                // means expanded and shows the minimize icon, and null means the category cannot
                // be toggled, so the button is hidden.
                when (item.closed) {
                    true -> {
                        // 開くボタン表示
                        viewHolder.binding.toggleCategoryButton.visibility = View.VISIBLE
                        viewHolder.binding.toggleCategoryButton.setImageDrawable(
                            TPIcons.maximizeButton.toDrawable(
                                mActivity,
                                IconSize(20)
                            )
                        )
                    }

                    false -> {
                        // 閉じるボタン表示
                        viewHolder.binding.toggleCategoryButton.visibility = View.VISIBLE
                        viewHolder.binding.toggleCategoryButton.setImageDrawable(
                            TPIcons.minimizeButton.toDrawable(
                                mActivity,
                                IconSize(20)
                            )
                        )
                    }

                    null -> {
                        viewHolder.binding.toggleCategoryButton.visibility = View.GONE
                    }
                }
            }

            RowRenderItem.Mode.Guide -> {
                // 説明文表示
                viewHolder.binding.categoryNameText.visibility = View.VISIBLE
                viewHolder.binding.categoryNameText.text = item.category.rawValue
                viewHolder.binding.toggleCategoryButton.visibility = View.GONE
                viewHolder.binding.deckEditModeButton.visibility = View.GONE
                viewHolder.binding.emojiLine.visibility = View.GONE
            }

            // The label is INVISIBLE rather than GONE, so it still takes up space in the layout
            // while showing nothing.
            RowRenderItem.Mode.DummySpacer -> {
                viewHolder.binding.categoryNameText.visibility = View.INVISIBLE
                viewHolder.binding.toggleCategoryButton.visibility = View.GONE
                viewHolder.binding.deckEditModeButton.visibility = View.GONE
                viewHolder.binding.emojiLine.visibility = View.GONE
            }

            RowRenderItem.Mode.EmojiRendering -> {
                // カテゴリ名は非表示
                viewHolder.binding.categoryNameText.visibility = View.GONE
                viewHolder.binding.toggleCategoryButton.visibility = View.GONE
                viewHolder.binding.deckEditModeButton.visibility = View.GONE

                // Only an explicit true hides the line; false and null both render the emojis.
                if (item.closed == true) {
                    // 閉じている
                    viewHolder.binding.emojiLine.visibility = View.GONE
                } else {
                    // 開いている
                    renderEmojis(viewHolder, position, item)
                }
            }
        }

        // デッキ編集モード: デッキカテゴリ内の絵文字「と」カテゴリ名以外の領域のみ背景色を変更する
        val activity = mActivity as CustomEmojiPickerActivity
        val viewModel = activity.viewModel
        // The tint covers both the deck emoji rows and the deck header row. A null edit flag
        // counts as off, and every other category is reset to transparent.
        viewHolder.binding.virtualRow.setBackgroundColor(if (item.category == EmojiCategory.deck || item.category == EmojiCategory.deckRenderItem) {
            if (viewModel.isDeckEditMode.value == true) {
                0x40808080
            } else {
                TPColor.COLOR_TRANSPARENT.value
            }
        } else {
            TPColor.COLOR_TRANSPARENT.value
        })

        // The divider is hidden for every mode.
        viewHolder.binding.myListDivider.visibility = View.GONE
    }

    /**
     * The highlight follows the config listener's isDeckEditMode callback, not the view model. A
     * missing listener or callback falls through to the default ripple background.
     */
    private fun renderDeckEditModeButton(deckEditModeButton: ImageButton) {
        deckEditModeButton.visibility = View.VISIBLE
        deckEditModeButton.setImageDrawable(
            TPIcons.reorderButton.toDrawable(
                mActivity,
                IconSize(32)
            )
        )
        val lister = config.onRowClickListeners
        if (lister != null) {
            val isDeckEditMode = lister.isDeckEditMode
            if (isDeckEditMode != null) {
                if (isDeckEditMode.invoke()) {
                    // The literal 0x80808080 exceeds Int range, so Kotlin types it as Long and
                    // toInt() is needed to pass it as a color.
                    deckEditModeButton.setBackgroundColor(0x80808080.toInt())
                    return
                }
            }
        }
        deckEditModeButton.setBackgroundResource(selectableItemBackgroundId)
    }

    private fun renderEmojis(viewHolder: CustomEmojiPickerAdapterViewHolder, position: Int, item: RowRenderItem) {
        val activity = mActivity as CustomEmojiPickerActivity
        val viewModel = activity.viewModel
        // Only the presence of the category is checked here; the slots themselves are filled from
        // item.emojiWithSizes.
        val emojis = viewModel.filteredCategoryToEmojis[item.category]
        if (emojis == null) {
            // データ不正
            viewHolder.binding.emojiLine.visibility = View.GONE
            logger.ee("データ不正: $position ${item.category}")
            return
        }

        viewHolder.binding.emojiLine.visibility = View.VISIBLE

        val imageViews = viewHolder.imageViews

        // i indexes item.emojiWithSizes while nextIndex indexes image slots; they drift apart
        // whenever an emoji spans several slots. Example: [A(box 3), B(box 1)] puts A in slot 0
        // and hides slots 1–2, then puts B in slot 3. Slots 4 and up become fillers. The loop
        // breaks at i=8 once nextIndex reaches 10.
        var nextIndex = 0
        for (i in 0 until CustomEmojiPickerRenderer.EMOJI_COUNT_LIMIT) {
            // Wide boxes can use up all slots before i reaches the end, so this guard stops
            // imageViews from being read past the pool.
            if (nextIndex >= CustomEmojiPickerRenderer.EMOJI_COUNT_LIMIT) {
                break
            }

            val imageView = imageViews[nextIndex]
            // Past the item's list, slots below the per-line count become invisible weight-1
            // squares, each taking the share of the line a one-slot emoji would. Later slots are
            // GONE. Tags -1 and an empty shortcode mark a slot as holding no emoji.
            if (item.emojiWithSizes.size <= i) {
                // 空行分（隙間部分）
                if (nextIndex >= (TPConfig.emojiCountPerLineOnCustomEmojiPicker.value as Int)) {
                    // 既に所定数表示済み
                    imageView.visibility = View.GONE
                } else {
                    imageView.layoutParams = (imageView.layoutParams as LinearLayout.LayoutParams).apply {
                        this.weight = 1.0f
                    }

                    // The slot height is 48dp scaled by a percentage setting. If dipToPixel
                    // returns 96px and the setting is 150, the height is 144px.
                    imageView.layoutParams.height =
                        (TkUtil.dipToPixel(mActivity, 48) * (TPConfig.customEmojiSizeOnCustomEmojiPicker.value as Int) / 100f).toInt()
                    imageView.layoutParams.width = imageView.layoutParams.height

                    imageView.setTag(R.id.TAG_INDEX_IN_ITEM, -1)
                    imageView.setTag(R.id.TAG_EMOJI_SHORTCODE, "")

                    imageView.visibility = View.INVISIBLE
                }
                nextIndex += 1

                continue
            }

            // 絵文字行分
            val emojiWithSize = item.emojiWithSizes[i]
            val e = emojiWithSize.emoji
            // Starts an asynchronous image load into the slot; sizing and tags below do not wait
            // for it.
            CustomEmojiPickerRendererUtil.load(imageView, e, mActivity)

            imageView.layoutParams.height =
                (TkUtil.dipToPixel(mActivity, 48) * (TPConfig.customEmojiSizeOnCustomEmojiPicker.value as Int) / 100f).toInt()
            // The width is the height times boxSize clamped to 1..EMOJI_COUNT_LIMIT. For example,
            // 144px with box 3 gives 432px. The layout weight set below also uses boxSize.
            imageView.layoutParams.width =
                imageView.layoutParams.height * emojiWithSize.boxSize.coerceIn(1, CustomEmojiPickerRenderer.EMOJI_COUNT_LIMIT)
            imageView.visibility = View.VISIBLE
            // In edit mode, emojis already pinned are greyed only outside the deck category
            // itself. All other cases get transparent, overwriting the previous binding's color.
            val rippleColor = if (viewModel.isDeckEditMode.value == true) {
                // デッキ編集モードの場合、デッキ登録済み絵文字の背景色を変更する
                if (item.category != EmojiCategory.deck && viewModel.isPinned(e)) {
                    0x50808080 // 半透明のグレー
                } else {
                    TPColor.COLOR_TRANSPARENT.value
                }
            } else {
                TPColor.COLOR_TRANSPARENT.value
            }
            imageView.setBackgroundColor(rippleColor) // 前のレンダリング時に設定された色を一旦クリアする

            // A boxSize of 0 or less takes the else branch. Its weight then becomes that value and
            // no extra slots are hidden.
            if (emojiWithSize.boxSize == 1) {
                (imageView.layoutParams as LinearLayout.LayoutParams).apply {
                    // 1つ分のサイズ
                    this.weight = 1f
                }.also {
                    imageView.layoutParams = it
                }
                imageView.setTag(R.id.TAG_INDEX_IN_ITEM, i)
                imageView.setTag(R.id.TAG_EMOJI_SHORTCODE, e.shortcode)
                nextIndex++
            } else {
                (imageView.layoutParams as LinearLayout.LayoutParams).apply {
                    // 複数個分の連結されたサイズ
                    this.weight = emojiWithSize.boxSize.toFloat()
                }.also {
                    imageView.layoutParams = it
                }
                imageView.setTag(R.id.TAG_INDEX_IN_ITEM, i)
                imageView.setTag(R.id.TAG_EMOJI_SHORTCODE, e.shortcode)
                nextIndex++

                // そのぶん他のスロットは非表示にする
                for (k in 0 until emojiWithSize.boxSize - 1) {
                    if (nextIndex >= CustomEmojiPickerRenderer.EMOJI_COUNT_LIMIT) {
                        // 存在しない分は処理しない
                        break
                    }
                    // Covered slots are hidden but carry the same index and shortcode tags as the
                    // slot that spans them.
                    imageViews[nextIndex].visibility = View.GONE
                    imageViews[nextIndex].setTag(R.id.TAG_INDEX_IN_ITEM, i)
                    imageViews[nextIndex].setTag(R.id.TAG_EMOJI_SHORTCODE, e.shortcode)
                    nextIndex++
                }
            }
        }
    }


    companion object {
        /**
         * imageViews must hold at least this many slots, since renderEmojis indexes up to this
         * limit minus one.
         */
        const val EMOJI_COUNT_LIMIT = 10
    }
}
