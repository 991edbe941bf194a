/*
 * Builds GraphQL timeline JSON from small string helpers and feeds it to
 * GraphqlTweetsParser.parseTweets. That call appends statuses to the given list and leaves the
 * next page's cursor in nextQuery. user nests inside tweet, tweet inside item, and entry wraps any
 * content. The first test mixes plain, visibility-limited, blocked, promoted and module entries
 * with cursors; the second gives a tweet a summary card with empty binding values.
 */
package twitter4j

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The timeline page rules: which items become statuses, and which cursor is the next page.
 */
@RunWith(RobolectricTestRunner::class)
class GraphqlTweetsParserTest {

    private fun user(id: Long, screenName: String, blocking: Boolean = false) = """
        {"__typename":"User","rest_id":"$id","legacy":{"name":"$screenName","screen_name":"$screenName",
         "created_at":"Mon Jan 01 00:00:00 +0000 2024","blocking":$blocking}}"""

    /**
     * The creation second comes from id % 10 after a fixed "0". For example, id 103 gives
     * "00:00:03", so ids 101 to 105 get distinct, rising times.
     */
    private fun tweet(id: Long, user: String, text: String) = """
        {"__typename":"Tweet","rest_id":"$id","core":{"user_results":{"result":$user}},
         "legacy":{"created_at":"Mon Jan 01 00:00:0${id % 10} +0000 2024","full_text":"$text",
          "entities":{"hashtags":[],"user_mentions":[],"urls":[]}}}"""

    /**
     * extra is spliced in before the closing brace, so it adds fields beside tweet_results, as the
     * promotedMetadata case does.
     */
    private fun item(result: String, extra: String = "") =
        """{"itemType":"TimelineTweet","__typename":"TimelineTweet","tweet_results":{"result":$result}$extra}"""

    /**
     * Every entry shares the entryId "e"; the assertions tell statuses apart by rest_id instead.
     */
    private fun entry(content: String) = """{"entryId":"e","content":$content}"""

    @Test
    fun pageKeepsTweetsDropsBlockedAuthorsAndUsersAndTakesTheLastBottomCursor() {
        val alice = user(1, "alice")
        val mallory = user(9, "mallory", blocking = true)
        val entries = listOf(
            entry("""{"__typename":"TimelineTimelineItem","itemContent":${item(tweet(101, alice, "first"))}}"""),
            // 閲覧制限付き: the tweet sits under "tweet"
            entry("""{"__typename":"TimelineTimelineItem","itemContent":${
                item("""{"__typename":"TweetWithVisibilityResults","tweet":${tweet(102, alice, "limited")}}""")}}"""),
            entry("""{"__typename":"TimelineTimelineItem","itemContent":${item(tweet(103, mallory, "blocked"))}}"""),
            entry("""{"__typename":"TimelineTimelineItem","itemContent":${
                item(tweet(104, alice, "ad"), ""","promotedMetadata":{"advertiser_results":{}}""")}}"""),
            entry("""{"__typename":"TimelineTimelineModule","items":[
                {"item":{"itemContent":${item(tweet(105, alice, "in module"))}}},
                {"item":{"itemContent":{"itemType":"TimelineUser","__typename":"TimelineUser"}}}]}"""),
            entry("""{"__typename":"TimelineTimelineCursor","cursorType":"Bottom","value":"older-1"}"""),
            entry("""{"__typename":"TimelineTimelineCursor","cursorType":"Top","value":"newer"}"""),
        )
        // The Bottom cursor "older-1" comes in AddEntries, and the later ReplaceEntry brings
        // "older-2". The expected "older-2" shows that the later instruction wins, and that the
        // Top cursor "newer" is never taken.
        val json = """{"data":{"user":{"result":{"timeline_v2":{"timeline":{"instructions":[
            {"type":"TimelineClearCache"},
            {"type":"TimelineAddEntries","entries":[${entries.joinToString(",")}]},
            {"type":"TimelineReplaceEntry","entry":${entry("""{"__typename":"TimelineTimelineCursor","cursorType":"Bottom","value":"older-2"}""")}}
        ]}}}}}}"""

        val parser = GraphqlTweetsParser()
        val tweets = ArrayList<Status>()
        parser.parseTweets(json, tweets, false)

        assertEquals(listOf(101L, 102L, 104L, 105L), tweets.map { it.id })
        // Index 1 is 102, whose text is read from the tweet nested under "tweet".
        assertEquals("limited", tweets[1].text)
        assertFalse(tweets[0].isPromoted)
        assertTrue(tweets[2].isPromoted)
        assertEquals("older-2", parser.nextQuery!!.cursor)
    }

    @Test
    fun aSummaryCardWithNeitherUrlNorTitleGivesNoCard() {
        val card = ""","card":{"legacy":{"name":"summary_large_image","binding_values":[]}}}"""
        val json = """{"data":{"user":{"result":{"timeline_v2":{"timeline":{"instructions":[{"type":"TimelineAddEntries","entries":[${
            entry("""{"__typename":"TimelineTimelineItem","itemContent":${item(tweet(101, user(1, "alice"), "carded").dropLast(1) + card)}}""")}]}]}}}}}}"""

        val tweets = ArrayList<Status>()
        GraphqlTweetsParser().parseTweets(json, tweets, false)

        // single also checks that the carded tweet still gives exactly one status; only its card
        // is null.
        assertEquals(null, tweets.single().card)
    }
}
