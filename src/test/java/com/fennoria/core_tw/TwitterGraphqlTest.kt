/*
 * Exercises the GraphQL side of twitter4j against a local TwitterServer, through instances from
 * TwitterInstanceProviderImpl for accounts signed in by cookie. The companion starts the server
 * once for the class and points twitter4j at it through system properties before any test runs.
 * The tests post, retweet and block through REST calls, then read back through getUserTimeline and
 * getUserByRestId. They check entities, edit control, the raw-JSON round trip, cursor paging and
 * the blocking flag.
 */
package com.fennoria.core_tw

import com.fennoria.core_tw.util.TwitterObjectFactory2
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.Paging
import twitter4j.StatusGraphqlImpl
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import twitter4j.UserGraphqlImpl
import twitter4j.cursor
import twitter4j.editControl
import twitter4j.graphql
import twitter4j.initialTweetId

/**
 * GraphQL timelines and users read from the Twitter stand-in server with cookie-signed-in
 * instances from TwitterInstanceProviderImpl.
 */
@RunWith(RobolectricTestRunner::class)
class TwitterGraphqlTest {

    /**
     * The cookie is built from the screen name and user id, and twid carries u=<id> URL-encoded:
     * user 1001 gives twid=u%3D1001. Only the service type, id, screen name and cookie of the
     * TPAccount are filled in.
     */
    private fun twitterOf(userId: Long, screenName: String): Twitter {
        val cookie = "auth_token=$screenName-auth-token; ct0=csrf-$screenName; twid=u%3D$userId"
        val account = TPAccount(
            ServiceType.Twitter, AccountId(userId.toString()), ScreenName(screenName).withTwitterInstance,
            "", "", "", null, null, null, null, cookie, null, null,
        )
        return TwitterInstanceProviderImpl().getTwitterInstance(account)
    }

    @Test
    fun userTimelineGivesRetweetsWithTheirEntitiesAndPagesByCursor() {
        val alice = twitterOf(1001, "alice")
        val bob = twitterOf(1002, "bob")
        // The text holds one hashtag, one mention and one URL, so each entity list below has
        // exactly one element.
        val original = alice.updateStatus("hello #fennoria @bob https://example.com/page")
        bob.updateStatus("bob's own")
        bob.retweetStatus(original.id)

        // count(1) gives one tweet per page: bob's retweet is newest and comes first, and his own
        // tweet needs a second page.
        val firstPage = alice.graphql.getUserTimeline(1002, Paging().count(1))
        assertEquals(1, firstPage.tweets.size)
        val retweet = firstPage.tweets[0]
        assertTrue(retweet is StatusGraphqlImpl)
        assertTrue(retweet.isRetweet)
        assertEquals("bob", retweet.user.screenName)
        assertTrue(retweet.user is UserGraphqlImpl)

        val tweet = retweet.retweetedStatus!!
        assertEquals(original.id, tweet.id)
        assertEquals("alice", tweet.user.screenName)
        assertEquals("hello #fennoria @bob https://example.com/page", tweet.text)
        assertEquals("fennoria", tweet.hashtagEntities.single().text)
        assertEquals(1002L, tweet.userMentionEntities.single().id)
        assertEquals("https://example.com/page", tweet.urlEntities.single().expandedURL)
        // An unedited tweet lists only its own id in editTweetIds and is its own initial tweet.
        assertEquals(listOf(original.id), tweet.editControl!!.editTweetIds.toList())
        assertEquals(original.id, tweet.initialTweetId)

        // the stored JSON of a GraphQL status reads back as one
        val restored = TwitterObjectFactory2.createStatus(TwitterObjectFactory.getRawJSON(retweet))
        // The type check shows that TwitterObjectFactory2 builds the GraphQL class from the stored
        // JSON, not the plain class.
        assertTrue(restored is StatusGraphqlImpl)
        assertEquals(retweet.id, restored.id)
        assertEquals(original.id, restored.retweetedStatus.id)

        // the Bottom cursor leads to the older tweet, the last page has no next one
        val cursor = firstPage.nextQuery!!.cursor
        assertNotNull(cursor)
        // The cursor is set on the Paging object to request the page after the first one.
        val secondPage = alice.graphql.getUserTimeline(1002, Paging().count(1).also { it.cursor = cursor })
        assertEquals("bob's own", secondPage.tweets.single().text)
        assertFalse(secondPage.tweets.single().isRetweet)
        assertNull(secondPage.nextQuery)
    }

    @Test
    fun userByRestIdCarriesTheBlockingFlag() {
        val carol = twitterOf(1003, "carol")
        // carol has not blocked alice yet, so blocking starts out false.
        val before = carol.graphql.getUserByRestId(1001).user as UserGraphqlImpl
        assertEquals("alice", before.screenName)
        assertEquals(1001L, before.id)
        assertFalse(before.blocking)

        // A block made through REST changes what the GraphQL user lookup reports for carol
        // afterwards.
        carol.createBlock(1001)
        val after = carol.graphql.getUserByRestId(1001).user as UserGraphqlImpl
        assertTrue(after.blocking)
    }

    companion object {
        private val server = TwitterServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            val base = server.start(0)
            // Set in BeforeClass, so twitter4j uses LocalServerHttpClient with the server's base
            // URL before any test builds an instance.
            System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
            System.setProperty("twitter4j.http.localServer", base)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("twitter4j.http.localServer")
        }
    }
}
