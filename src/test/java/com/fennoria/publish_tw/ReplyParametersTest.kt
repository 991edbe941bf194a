package com.fennoria.publish_tw

import com.fennoria.domain.AccountId
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.publish_common.usecase.ReplyParams
import com.fennoria.publish_tw.usecase.ReplyParametersConverterForV1Compat
import com.fennoria.publish_tw.usecase.UserMentionCollector
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.TwitterObjectFactory

/**
 * The reply parameters a tweet is sent with: the reply target, the auto-mentioned users left out,
 * and the text without its leading auto-mentions.
 */
@RunWith(RobolectricTestRunner::class)
class ReplyParametersTest {

    private val alice = AccountId("1")

    /** bob's tweet 10, which mentions carol */
    private fun cacheBobsTweet() {
        val json = """{"id":10,"text":"@carol look","created_at":"Mon Jan 01 00:00:00 +0000 2024",
            "user":{"id":2,"screen_name":"bob","name":"Bob"},
            "entities":{"user_mentions":[{"id":3,"screen_name":"carol","name":"Carol","indices":[0,6]}]}}"""
        TwitterDBCache.sStatusCache.put(10L, TwitterObjectFactory.createStatus(json))
    }

    private fun convert(text: String) =
        ReplyParametersConverterForV1Compat(MyLogger("[test]")).convertParameters(alice, 10L, text)

    @Test
    fun mentionsAreTheScreenNamesTypedInTheText() {
        assertArrayEquals(
            arrayOf("bob", "carol"),
            UserMentionCollector().collectMentionUserScreenNamesFromTweetText("@bob hi a@carol @waytoolongname_12345"),
        )
    }

    @Test
    fun aReplyKeepsTheNamedUsersAndLeavesOutTheOthers() {
        cacheBobsTweet()
        // both named: nobody left out, the leading mentions leave the text
        assertEquals(ReplyParams(10L, arrayOf(), "hi"), convert("@bob @carol hi"))
        // carol not named: she is left out of the reply
        assertEquals(ReplyParams(10L, arrayOf(3L), "hi"), convert("@bob hi"))
        // bob not named: a plain tweet, text as typed
        assertEquals(ReplyParams(null, arrayOf(), "hi"), convert("hi"))
    }

    @Test
    fun aReplyNamingTheAuthorInAnotherLetterCaseStaysAReply() {
        cacheBobsTweet()
        assertEquals(ReplyParams(10L, arrayOf(3L), "hi"), convert("@Bob hi"))
    }
}
