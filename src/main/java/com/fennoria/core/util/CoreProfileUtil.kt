package com.fennoria.core.util

import com.fennoria.domain.ScreenName

/**
 * Names of the cache files that hold a user's profile JSON, one per service. Every name starts
 * with a prefix that the automatic cache deletion knows (AutoCacheDelete).
 */
object CoreProfileUtil {

    /**
     * The Twitter profile of the first (v1 API) format, also read by the timeline's image clean-up.
     */
    fun makeProfileJsonFilename(screenName: String): String = "profile_$screenName.json"

    fun makeTwitterProfileOldJsonFilename(screenName: String): String = makeProfileJsonFilename(screenName)

    fun makeTwitterProfileOldJsonFilename(screenName: ScreenName): String = makeTwitterProfileOldJsonFilename(screenName.rawValue)

    /**
     * The Twitter profile as the current API gives it.
     */
    fun makeTwitterProfileJsonFilename(screenName: String): String = "profile_tw2_$screenName.json"

    fun makeTwitterProfileJsonFilename(screenName: ScreenName): String = makeTwitterProfileJsonFilename(screenName.rawValue)

    fun makeMastodonProfileJsonFilename(userId: String): String = "mst_profile_$userId.json"

    fun makeMisskeyProfileJsonFilename(userId: String): String = "mky_profile_$userId.json"
}
