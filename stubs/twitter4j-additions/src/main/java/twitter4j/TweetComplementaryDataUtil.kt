// Stand-in for twitter4j.TweetComplementaryDataUtil of the app's twitter4j fork: turns a v2 tweets lookup into complementary data.
package twitter4j

import android.util.LongSparseArray

object TweetComplementaryDataUtil {

    /**
     * One entry per tweet of the response, keyed by tweet id. The poll and media come from the
     * response's expansions (attachments.poll_ids, attachments.media_keys); a tweet without public
     * metrics counts 0. Every entry gets the same updatedAt.
     */
    fun toTweetComplementaryDataArray(response: TweetsResponse): LongSparseArray<TweetComplementaryData> {
        val now = System.currentTimeMillis()
        val result = LongSparseArray<TweetComplementaryData>()
        for (tweet in response.tweets) {
            val metrics = tweet.publicMetrics
            val poll = tweet.poll(response.pollsMap)?.let { Poll2.from(it) }
            val medias = tweet.mediaKeys?.mapNotNull { response.mediaMap[it] } ?: emptyList()
            result.put(
                tweet.id,
                TweetComplementaryData(
                    tweetId = tweet.id,
                    retweetCount = metrics?.retweetCount ?: 0,
                    replyCount = metrics?.replyCount ?: 0,
                    likeCount = metrics?.likeCount ?: 0,
                    quoteCount = metrics?.quoteCount ?: 0,
                    poll = poll,
                    medias = medias,
                    updatedAt = now,
                )
            )
        }
        return result
    }
}
