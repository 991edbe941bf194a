/*
 * Checks TwMuteChecker.isMuteTweet against the global MuteConfig sets. The cases are a muted user,
 * a muted client app, a muted word found only in the expanded URL, and the account's own tweet,
 * which stays unmuted. MuteConfig is shared static state, so the After method clears all three
 * sets and the mutes do not reach other tests.
 */
package com.fennoria.core_tw.usecase

import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.MuteConfig
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.Status
import twitter4j.TwitterObjectFactory

@RunWith(RobolectricTestRunner::class)
class TwMuteCheckerTest {

    /**
     * Every tweet ends with the same t.co link, whose expanded URL contains spoiler-page. The URL
     * indices start one past the text, after the space: with the text hi and a 16-character link
     * they are [3, 19].
     */
    private fun status(id: Long, userId: Long, screenName: String, text: String, app: String = "Web App"): Status {
        val url = "https://t.co/abc"
        val json = """{"id":$id,"created_at":"Mon Jan 01 00:00:00 +0000 2024","text":"$text $url",
            "source":"<a href=\"https://example.com\" rel=\"nofollow\">$app</a>",
            "user":{"id":$userId,"screen_name":"$screenName","name":"$screenName","created_at":"Mon Jan 01 00:00:00 +0000 2024"},
            "entities":{"hashtags":[],"user_mentions":[],"urls":[{"url":"$url","expanded_url":"https://example.com/spoiler-page",
             "display_url":"example.com/spoiler-page","indices":[${text.length + 1},${text.length + 1 + url.length}]}]}}"""
        return TwitterObjectFactory.createStatus(json)
    }

    @After
    fun clearMutes() {
        MuteConfig.usersSet.clear()
        MuteConfig.apps.clear()
        MuteConfig.words.clear()
    }

    @Test
    fun mutedUserAppAndWordInTheExpandedLinkButNeverTheOwnTweet() {
        // The entry carries a leading @, while the status holds the bare screen name mallory.
        MuteConfig.usersSet.add("@mallory")
        MuteConfig.apps.add("SpamBot")
        MuteConfig.words.add("Spoiler")
        val me = AccountId("1001")
        val checker = TwMuteChecker(MyLogger(""))

        assertEquals(MuteCheckResult.User, checker.isMuteTweet(status(11, 9, "mallory", "hi"), me))
        // The muted app SpamBot matches a source named SpamBot 2.
        assertEquals(MuteCheckResult.App, checker.isMuteTweet(status(12, 2, "bob", "hi", app = "SpamBot 2"), me))
        // look contains no muted word, so the match must come from the expanded URL; Spoiler
        // matches spoiler-page despite the case difference.
        assertEquals(MuteCheckResult.Word, checker.isMuteTweet(status(13, 2, "bob", "look"), me))
        // User 1001 is the account itself, so even text containing spoiler is not muted.
        assertEquals(MuteCheckResult.None, checker.isMuteTweet(status(14, 1001, "alice", "my spoiler"), me))

        // a result stays as decided for that tweet
        MuteConfig.words.clear()
        // With the words cleared, Word can only come from the result already recorded for id 13.
        assertEquals(MuteCheckResult.Word, checker.isMuteTweet(status(13, 2, "bob", "look"), me))
    }
}
