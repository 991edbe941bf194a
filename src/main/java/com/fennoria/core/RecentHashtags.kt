/*
 * Holds pinned and recent hashtag lists, and size is their combined count.
 */
package com.fennoria.core

import java.util.LinkedList

data class RecentHashtags(
    val pinnedHashtags: LinkedList<String>,
    val recentHashtags: LinkedList<String>
) {
    val size: Int
        get() = pinnedHashtags.size + recentHashtags.size
}
