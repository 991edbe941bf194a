/*
 * Checks BsMuteChecker against a mute user and a mute word set through MuteConfig, including that
 * a verdict already reached for a post is reused. Posts come from a helper that fills only the
 * fields these checks need.
 */
package com.fennoria.core_bsky

import com.fennoria.core_bsky.util.BsMuteChecker
import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost

@RunWith(RobolectricTestRunner::class)
class BsMuteCheckerTest {

    private val me = AccountId("did:plc:me")

    /**
     * Only the cid, the author's did and handle, and the record text are set; the cid keys the
     * remembered verdict.
     */
    private fun post(cid: String, did: String, handle: String, text: String) = FeedDefsPostView().apply {
        this.cid = cid
        author = ActorDefsProfileViewBasic().apply {
            this.did = did
            this.handle = handle
        }
        record = FeedPost().apply { this.text = text }
    }

    @After
    fun tearDown() {
        // Undoes the user and word added in the test, because MuteConfig is global.
        MuteConfig.removeUser("bob.bsky.social")
        MuteConfig.words.clear()
    }

    @Test
    fun mutedUsersAndWordsButNeverOwnPosts() {
        MuteConfig.addUser("bob.bsky.social")
        MuteConfig.append(MuteType.Word, "spoiler")
        val checker = BsMuteChecker(MyLogger(""))

        // Bob is muted by his handle.
        assertEquals(MuteCheckResult.User, checker.isMutePost(post("m1", "did:plc:bob", "bob.bsky.social", "hello"), me))
        // The word matches regardless of case.
        assertEquals(MuteCheckResult.Word, checker.isMutePost(post("m2", "did:plc:carol", "carol.bsky.social", "SPOILER: it ends"), me))
        // The author did equals the account, so the post is not muted despite the word.
        assertEquals(MuteCheckResult.None, checker.isMutePost(post("m3", "did:plc:me", "me.bsky.social", "my spoiler"), me))
        assertEquals(MuteCheckResult.None, checker.isMutePost(post("m4", "did:plc:carol", "carol.bsky.social", "hello"), me))

        // a decision is kept per post (cid) until the cache is cleared
        MuteConfig.words.clear()
        // The word list is empty now, yet post m2 still gives Word from the earlier check.
        assertEquals(MuteCheckResult.Word, checker.isMutePost(post("m2", "did:plc:carol", "carol.bsky.social", "SPOILER: it ends"), me))
    }
}
