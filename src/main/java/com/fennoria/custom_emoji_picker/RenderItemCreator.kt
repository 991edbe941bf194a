/*
 * Builds the flat list of rows that the emoji picker renders. Each public method first clears the
 * list it is given. It then appends category header rows, each followed by rows of emojis packed
 * to the configured column count, and always finishes with two spacer rows. The main tab carries
 * each category's closed flag onto its rows, and the history tab shows deck emojis before history
 * emojis. The new-emoji tab shows a single guide row when it has no categories. Each emoji's width
 * in columns comes from its aspect ratio, and a new row is started when the next emoji does not
 * fit.
 */
package com.fennoria.custom_emoji_picker

import android.content.Context

import com.fennoria.custom_emoji_picker.adapter.RowRenderItem
import com.fennoria.custom_emoji_picker.adapter.RowRenderItem.EmojiWithSize
import com.fennoria.custom_emoji_picker.model.EmojiCategory
import com.fennoria.domain.TPEmoji
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig

import java.util.TreeMap

import jp.quasatro.util.MyLogger

class RenderItemCreator(private val logger: MyLogger) {
    fun createMainRenderItems(
        mainRenderItems: ArrayList<RowRenderItem>,
        filteredCategoryToEmojis: TreeMap<EmojiCategory, ArrayList<TPEmoji>>,
        closedCategorySet: Set<String>
    ) {
        mainRenderItems.clear()
        for ((category, tpEmojis) in filteredCategoryToEmojis) {
            // Closed state is looked up by the category's raw value and copied onto that
            // category's header and onto every one of its emoji rows.
            val closed = closedCategorySet.contains(category.rawValue)

            // カテゴリ行の追加
            if (category.rawValue.isNotEmpty()) {
                mainRenderItems.add(
                    RowRenderItem(
                        category,
                        RowRenderItem.Mode.CategoryName,
                        emptyList(),
                        closed
                    )
                )
            }

            // 所属する絵文字を一列ずつ追加
            convertEmojisToItemsByRow(mainRenderItems, tpEmojis, category, closed)
        }
        // 下にダミー行を追加
        addDummySpacers(mainRenderItems)
    }

    fun createHistoryRenderItems(
        tabRenderItems: ArrayList<RowRenderItem>,
        emojisInHistory: List<TPEmoji>,
        emojisInDeck: List<TPEmoji>
    ) {
        logger.dd { "Deck絵文字数[${emojisInDeck.size}], History絵文字数[${emojisInHistory.size}]" }

        tabRenderItems.clear()

        // Deck
        tabRenderItems.add(
            RowRenderItem(
                EmojiCategory.deckRenderItem,
                RowRenderItem.Mode.CategoryName,
                emptyList(),
                null
            )
        )
        // Deck and history headers pass null as their closed flag and their emoji rows pass false,
        // so these sections are never marked closed. Each header uses a different category object
        // from the rows below it.
        convertEmojisToItemsByRow(tabRenderItems, emojisInDeck, EmojiCategory.deck, false)

        // History
        tabRenderItems.add(
            RowRenderItem(
                EmojiCategory.historyRenderItem,
                RowRenderItem.Mode.CategoryName,
                emptyList(),
                null
            )
        )
        convertEmojisToItemsByRow(tabRenderItems, emojisInHistory, EmojiCategory.history, false)

        addDummySpacers(tabRenderItems)
    }

    fun createNewEmojiRenderItems(
        tabRenderItems: ArrayList<RowRenderItem>,
        dateToEmojis: LinkedHashMap<EmojiCategory, List<TPEmoji>>,
        closedCategorySet: Set<String>,
        context: Context
    ) {
        logger.dd { "新着絵文字カテゴリ数[${dateToEmojis.size}]" }

        tabRenderItems.clear()
        // With no categories, the tab holds only the guide message row followed by the two
        // spacers.
        if (dateToEmojis.isEmpty()) {
            // 新着絵文字がない場合はメッセージを表示
            tabRenderItems.add(
                RowRenderItem(
                    EmojiCategory(context.getString(R.string.custom_emoji_no_new_emojis)),
                    RowRenderItem.Mode.Guide,
                    emptyList(),
                    null
                )
            )
        } else {
            for ((category, tpEmojis) in dateToEmojis) {
                logger.dd { "category[${category.rawValue}], 絵文字数[${tpEmojis.size}]" }

                val closed = closedCategorySet.contains(category.rawValue)

                tabRenderItems.add(
                    RowRenderItem(
                        category,
                        RowRenderItem.Mode.CategoryName,
                        emptyList(),
                        closed
                    )
                )

                convertEmojisToItemsByRow(tabRenderItems, tpEmojis, category, closed)
            }
        }
        addDummySpacers(tabRenderItems)
    }

    /**
     * Two rows with an empty category and no emojis, appended last by every builder.
     */
    private fun addDummySpacers(list: ArrayList<RowRenderItem>) {
        // 下にダミー行を追加
        list.add(
            RowRenderItem(
                EmojiCategory(""),
                RowRenderItem.Mode.DummySpacer,
                emptyList(),
                false
            )
        )
        list.add(
            RowRenderItem(
                EmojiCategory(""),
                RowRenderItem.Mode.DummySpacer,
                emptyList(),
                false
            )
        )
    }

    /**
     * Packs emojis left to right into rows of lineCount columns and appends those rows to list. An
     * empty list of emojis adds nothing.
     */
    private fun convertEmojisToItemsByRow(
        list: ArrayList<RowRenderItem>,
        emojis: List<TPEmoji>,
        category: EmojiCategory,
        closed: Boolean
    ) {
        val emojisCount = emojis.size
        if (emojisCount == 0) {
            return
        }
        // The column count is read from the app config on every call.
        val lineCount = TPConfig.emojiCountPerLineOnCustomEmojiPicker.value
        logger.dd { " [${category.rawValue}]: 絵文字数=$emojisCount, 列数=$lineCount" }
        var renderingRowItem = RowRenderItem(
            category,
            RowRenderItem.Mode.EmojiRendering,
            ArrayList(),
            closed
        )
        var freeCount = lineCount
        for (emoji in emojis) {
            val w = emoji.width
            val h = emoji.height
            // An emoji whose width or height is missing takes one column.
            var itemWidth = 1
            if (w != null && h != null) {
                // 縦横比から絵文字が占める列数を決める
                val ratio = (w - 3).toFloat() / h
                itemWidth = when {
                    ratio > 9.0f -> 10
                    ratio > 8.0f -> 9
                    ratio > 7.0f -> 8
                    ratio > 6.0f -> 7
                    ratio > 5.0f -> 6
                    ratio > 4.0f -> 5
                    ratio > 3.0f -> 4
                    ratio > 2.0f -> 3
                    ratio > 1.0f -> 2
                    else -> 1
                }
            }
            // Only the very first emoji reaches this branch, because later rows are started in the
            // wrap branch. It is placed even if it is wider than lineCount, which leaves freeCount
            // negative and forces the next emoji onto a new row.
            if (freeCount == lineCount) {
                // 最初の要素は必ず追加
                (renderingRowItem.emojiWithSizes as ArrayList<EmojiWithSize>).add(EmojiWithSize(emoji, itemWidth))
            } else if (freeCount < itemWidth) {
                // 現在の行は満杯なので新しい行を作り直して追加
                list.add(renderingRowItem)
                renderingRowItem = RowRenderItem(
                    category,
                    RowRenderItem.Mode.EmojiRendering,
                    ArrayList(),
                    closed
                )
                (renderingRowItem.emojiWithSizes as ArrayList<EmojiWithSize>).add(EmojiWithSize(emoji, itemWidth))
                // The new row already holds this emoji, so freeCount is set here and the shared
                // decrement below is skipped. For example, with 8 columns and widths 3, 3, 3, the
                // third emoji finds 2 free, starts a new row and leaves 5 free.
                freeCount = lineCount - itemWidth
                continue
            } else {
                // 現在の行に追加
                (renderingRowItem.emojiWithSizes as ArrayList<EmojiWithSize>).add(EmojiWithSize(emoji, itemWidth))
            }
            freeCount -= itemWidth
        }
        // The row still being filled is never added inside the loop, so it is added here.
        if (renderingRowItem.emojiWithSizes.isNotEmpty()) {
            list.add(renderingRowItem)
        }
    }
}
