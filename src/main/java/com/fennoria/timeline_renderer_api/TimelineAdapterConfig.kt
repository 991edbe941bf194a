package com.fennoria.timeline_renderer_api

import com.fennoria.domain.AccountId
import com.fennoria.emoji_api.EmojiImageGetter

/**
 * Display options of one timeline adapter, set by the screen that creates it and read by the
 * renderers while binding rows.
 */
class TimelineAdapterConfig {
    /**
     * The account the rows are shown for: own posts, mentions and hidden numbers are judged
     * against it.
     */
    var myUserId: AccountId = AccountId.DEFAULT

    /**
     * Emoji images of the rows' text, and (larger) of the emoji reactions.
     */
    var mImageGetter: EmojiImageGetter? = null
    var mImageGetterForEmojiReactions: EmojiImageGetter? = null

    var onRowClickListeners: TimelineAdapter.OnRowClickListeners? = null
    var onRowClickListener: TimelineAdapter.OnRowClickListener? = null

    /**
     * Whether muted rows are hidden.
     */
    var enableMute: Boolean = false

    /**
     * The inverse of enableMute.
     */
    var disableMute: Boolean
        get() = !enableMute
        set(value) {
            enableMute = !value
        }

    var disableRetweets: Boolean = false

    /**
     * Rows without media are hidden.
     */
    var imageOnlyMode: Boolean = false

    /**
     * Same setting as imageOnlyMode.
     */
    var mediaOnlyMode: Boolean
        get() = imageOnlyMode
        set(value) {
            imageOnlyMode = value
        }

    var showMutualFollowMark: Boolean = false
    var showFollowCount: Boolean = false
    var showEditedHistoryInfo: Boolean = false
    var showSelection: Boolean = false

    /**
     * Lines of body text shown before the "show more" button; 99999 shows all lines.
     */
    var initialMaxLinesOfBodyText: Int = 12
}
