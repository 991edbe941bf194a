/*
 * Builds and parses twitter.com web URLs for statuses, user profiles and searches. The builders
 * place screen names and IDs into fixed URL patterns, URL-encoding search terms and profile names.
 * The readers match regular expressions against the given URL.
 */
package com.fennoria.shared_core.util

import java.net.URL
import jp.quasatro.util.StringUtil
import twitter4j.Status
import twitter4j.User

object TwitterUrlUtil {
    @JvmStatic
    fun isTwitterHostUrl(imageUrl: URL): Boolean {
        val host = imageUrl.host
        // Only the end of the host is checked, so subdomains such as mobile.twitter.com also
        // match.
        return host != null && host.endsWith("twitter.com")
    }

    // Uses the given user's screen name, falling back to the status author's
    fun makeStatusUrl(status: Status?, user: User? = null): String? {
        if (status == null) {
            return null
        }
        // When neither the user nor the status author has a screen name, a fixed placeholder name
        // is used, so a URL is still built from the status ID.
        val screenName: String
        screenName = if (user?.screenName != null) {
            user.screenName!!
        } else if (status.user != null) {
            status.user!!.screenName
        } else {
            "dummy_user"
        }
        return makeStatusUrl(status.id, screenName)
    }

    fun makeStatusUrl(statusId: Long, screenName: String): String {
        return "https://twitter.com/$screenName/status/$statusId"
    }

    fun createTwitterSearchUrl(hashtagOrMention: String): String {
        return "https://twitter.com/search?q=" + StringUtil.urlEncodeNN(hashtagOrMention)
    }

    fun createTwitterUserUrl(screenName: String): String {
        return "https://twitter.com/" + StringUtil.urlEncodeNN(screenName)
    }

    /**
     * https://twitter.com/{screenName} => screenName
     */
    fun extractScreenNameFromUserUrl(url: String): String? {
        // The pattern is anchored at the end, so a URL with a trailing slash or any further path
        // yields no screen name.
        return StringUtil.extractMatchString("https?://twitter.com/([^/]+)$", url, null)
    }

    /**
     * https://twitter.com/{screenName}/status/{statusId} => statusId
     */
    fun extractStatusIdFromStatusUrl(s: String?): String? {
        return StringUtil.extractMatchString("https?://twitter.com/[^/]+/status/([0-9]+)$", s, null)
    }

    fun isStatusUrl(url: String): Boolean {
        // containsMatchIn allows text before the URL, and only the end is anchored.
        return "https?://twitter.com/[^/]+/status/([0-9]+)$".toRegex().containsMatchIn(url)
    }

    /**
     * @param url "https://twitter.com/{screenName}/status/{statusId}" => screenName
     */
    fun extractScreenNameFromStatusUrl(url: String): String? {
        // Unlike the other patterns, this one is not anchored at the end, so text after the ID
        // still yields the screen name.
        return StringUtil.extractMatchString("https?://twitter.com/([^/]+)/status/[0-9]+", url, null)
    }
}
