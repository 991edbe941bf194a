// Stand-in for twitter4j.TweetComplementaryData of the app's twitter4j fork: counts, poll and media fetched for a timeline tweet.
package twitter4j

/**
 * What the v2 API adds to a tweet the timeline already shows. updatedAt (epoch ms) tells the
 * fetcher how old the entry is.
 */
data class TweetComplementaryData(
    val tweetId: Long,
    val retweetCount: Int,
    val replyCount: Int,
    var likeCount: Int,
    val quoteCount: Int,
    val poll: Poll2?,
    val medias: List<Media>,
    val updatedAt: Long,
)
