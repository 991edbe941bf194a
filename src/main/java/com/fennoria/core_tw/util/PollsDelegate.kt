/*
 * Recognizes poll-progress action URLs by their fixed prefix.
 */
package com.fennoria.core_tw.util

object PollsDelegate {
    const val showPollProgressUrl = "action://show_poll_progress/"
    fun isPollProgressUrl(url: String): Boolean {
        return url.contains("^$showPollProgressUrl".toRegex())
    }
}
