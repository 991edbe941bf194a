/*
 * Mutable pair for one tab: a category name and an integer id.
 */
package com.fennoria.custom_emoji_picker.model

class TabInfo(
    var category: String,
    var emojiId: Int
)
