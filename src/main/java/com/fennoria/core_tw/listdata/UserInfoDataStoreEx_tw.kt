package com.fennoria.core_tw.listdata

import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TweetWrap
import twitter4j.User2

/**
 * Saves the authors of v2 tweets (and of the tweets they retweet), once per user, as
 * saveUserInfoInStatuses does for v1.1 statuses; returns the number of users saved.
 */
fun UserInfoDataStore.saveUserInfoInTweetWraps(tweetWraps: List<TweetWrap>): Int {
    val users = LinkedHashMap<Long, User2>()
    for (tweetWrap in tweetWraps) {
        tweetWrap.retweet?.author?.let { users.putIfAbsent(it.id, it) }
        users.putIfAbsent(tweetWrap.author.id, tweetWrap.author)
    }
    val now = System.currentTimeMillis()
    return saveUsers(users.values.map {
        TwUserInfo(it.id.toString(), ScreenName(it.screenName), it.name, it.profileImageUrl, 0L, now, now)
    })
}
