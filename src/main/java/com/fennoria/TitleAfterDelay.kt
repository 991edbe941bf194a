/*
 * Waits briefly before refreshing the page title, longer after a smooth scroll.
 */
package com.fennoria

import kotlinx.coroutines.delay

internal suspend fun FennoRia.mySetTitleAfterDelay(smoothScroll: Boolean) {
    val delayMillis = if (smoothScroll) 200L else 10L
    delay(delayMillis)
    // ページタイトルを更新する
    mySetTitle()
}
