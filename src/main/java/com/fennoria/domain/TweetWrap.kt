/*
 * Wraps a Twitter4J Tweet with its author, media, poll and linked replied-to, quoted and retweeted
 * tweets, each looked up in id-keyed maps the caller supplies. fromTweet builds the nested
 * wrappers by recursing over the same maps.
 */
package com.fennoria.domain

import twitter4j.Media
import twitter4j.MediaKey
import twitter4j.Poll
import twitter4j.Tweet
import twitter4j.User2

/**
 * Twitter4JのTweetに情報を追加するラッパー
 */
data class TweetWrap(
    val tweet: Tweet,
    val author: User2,
    val repliedToTweet: TweetWrap?,
    val quotedTweet: TweetWrap?,
    val retweet: TweetWrap?,
    val medias: List<Media>?,
    val poll: Poll?,
) {
    fun getRetweetedTweetOrTweet(): TweetWrap {
        return retweet ?: this
    }

    fun isRetweet(): Boolean {
        return retweet != null
    }

    companion object {
        fun fromTweet(
            tweet: Tweet,
            usersMap: Map<Long, User2>,
            mediaMap: Map<MediaKey, Media>,
            tweetsMap: Map<Long, Tweet>,
            pollsMap: Map<Long, Poll>,
        ): TweetWrap? {
            // The whole wrapper is null when the author is absent from usersMap.
            val user = usersMap[tweet.authorId] ?: return null
            // Always a list, possibly empty, so medias is never null when built here; keys missing
            // from mediaMap are skipped.
            val medias = mutableListOf<Media>()
            tweet.mediaKeys?.forEach {
                mediaMap[it]?.let { media ->
                    medias.add(media)
                }
            }
            // A linked tweet whose author is missing becomes null without failing its parent.
            val repliedToTweet = tweetsMap[tweet.repliedToTweetId]?.let {
                fromTweet(it, usersMap, mediaMap, tweetsMap, pollsMap)
            }
            val quotedTweet = tweetsMap[tweet.quotedTweetId]?.let {
                fromTweet(it, usersMap, mediaMap, tweetsMap, pollsMap)
            }
            val retweet = tweetsMap[tweet.retweetId]?.let {
                fromTweet(it, usersMap, mediaMap, tweetsMap, pollsMap)
            }
            val poll = pollsMap[tweet.pollId]
            return TweetWrap(tweet, user, repliedToTweet, quotedTweet, retweet, medias, poll)
        }
    }
}
