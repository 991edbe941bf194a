package com.fennoria.shared_core

object AppStartupInfo {
    /**
     * The link Twitter appends to a tweet whose text was cut ("… https://twitter.com/i/web/status/
     * <id>"), pointing at the tweet's web page; the timeline drops it from the text shown.
     */
    val WEB_TWITTER_LINK_URL_REGEX = Regex("^https://(mobile\\.)?twitter\\.com/i/web/status/[0-9]+$")
}
