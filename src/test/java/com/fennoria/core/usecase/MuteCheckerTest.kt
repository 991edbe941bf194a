/*
 * Checks MuteChecker.isMuteTweet against mute words and users held in the global MuteConfig, using
 * tweets parsed from JSON by twitter4j.
 */
package com.fennoria.core.usecase

import com.fennoria.core.AppCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.MuteConfig
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.TwitterObjectFactory

@RunWith(RobolectricTestRunner::class)
class MuteCheckerTest {

    private val logger = MyLogger("")

    @After
    fun tearDown() {
        // MuteConfig and the cache are shared statics, so they are emptied after each test to keep
        // state from reaching other tests.
        MuteConfig.words.clear()
        MuteConfig.usersSet.clear()
        AppCache.sMuteStatusIdCache.evictAll()
    }

    @Test
    fun wordsMatchAnyCaseUsersComeFirstAndOwnTweetsAreNeverMuted() {
        MuteConfig.words.add("spoiler")
        // User entries are stored with a leading @ and compared with the tweet's screen name.
        MuteConfig.usersSet.add("@carol")

        assertEquals(MuteCheckResult.Word, MuteChecker.isMuteTweet(tweet(1, 20, "bob", "Big SPOILER ahead"), AccountId("10"), logger))
        // Carol's tweet also contains the mute word, yet the result is User, so the user check
        // decides first.
        assertEquals(MuteCheckResult.User, MuteChecker.isMuteTweet(tweet(2, 30, "carol", "a spoiler too"), AccountId("10"), logger))
        // The author id 10 equals the account id, so this tweet is not muted even though it
        // contains the word.
        assertEquals(MuteCheckResult.None, MuteChecker.isMuteTweet(tweet(3, 10, "me", "my spoiler"), AccountId("10"), logger))
        assertEquals(MuteCheckResult.None, MuteChecker.isMuteTweet(tweet(4, 20, "bob", "nothing here"), AccountId("10"), logger))
    }

    /**
     * The text is pasted into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private fun tweet(id: Long, userId: Long, screenName: String, text: String) = TwitterObjectFactory.createStatus(
        """{"id":$id,"text":"$text","source":"<a href=\"https://example.com\">Web</a>","created_at":"Wed Aug 27 13:08:45 +0000 2008",""" +
            """"user":{"id":$userId,"screen_name":"$screenName","name":"$screenName"}}"""
    )
}
