/*
 * Wraps a single TPEmoji in its own type, with no other state.
 */
package com.fennoria.custom_emoji_picker.model

import com.fennoria.domain.TPEmoji

class SelectedItem(
    val emoji: TPEmoji
)
