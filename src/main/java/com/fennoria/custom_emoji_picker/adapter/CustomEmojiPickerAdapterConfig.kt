/*
 * Holds the callbacks that the emoji picker adapter gives its rows: taps, long presses, category
 * toggles, deck edit mode, and a drag sequence from start through drop to end.
 */
package com.fennoria.custom_emoji_picker.adapter

class CustomEmojiPickerAdapterConfig {
    data class OnRowClickListeners(
        val onClick: ((RowRenderItem, Int, Int) -> Unit)? = null,
        val onLongClick: ((RowRenderItem, Int, Int) -> Boolean)? = null,
        val onToggleCategory: ((RowRenderItem, Int) -> Unit)? = null,
        val isDeckEditMode: () -> Boolean,
        val toggleDeckEditMode: () -> Unit,
        val onDragStart: (RowRenderItem.EmojiWithSize) -> Unit,
        val onDragging: (viewHolderId: Int, x: Int, y: Int) -> Unit,
        val onDeckEmojiDropTo: (viewHolderId: Int, x: Int, y: Int, index: Int) -> Unit,
        val onDragEnd: () -> Unit,
    )

    /**
     * Starts as null, and nothing here assigns it.
     */
    var onRowClickListeners: OnRowClickListeners? = null
}
