package com.fennoria.db_api

import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserPinnedTweet

/**
 * Keeps the pinned tweet id of each user, by screen name.
 */
interface UserPinnedTweetDataStore {

    fun load(screenName: ScreenName): UserPinnedTweet?

    fun save(userPinnedTweet: UserPinnedTweet)
}
