/*
 * Parses Bluesky feed item JSON with BlueskyObjectFactory and checks how a status becomes a
 * UniversalPost and how list rows build their ids. The item helper makes a post by bob whose text
 * mentions me through a facet. It splices in an embed, a reply and a reason only when they are
 * given, and the tests vary those parts.
 */
package com.fennoria.core_bsky

import com.fennoria.domain.AccountId
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BskyFeedItemTest {

    private val factory = BlueskyObjectFactory(MyLogger(""))

    /**
     * The displayName key is added only when a name is given.
     */
    private fun author(did: String, handle: String, name: String? = null) =
        """{"did":"$did","handle":"$handle"${name?.let { ",\"displayName\":\"$it\"" } ?: ""}}"""

    private fun item(cid: String, reason: String? = null, reply: String? = null, embed: String? = null) = """
        {"post":{"uri":"at://did:plc:bob/app.bsky.feed.post/3k2","cid":"$cid",
          "author":${author("did:plc:bob", "bob.bsky.social", "Bob")},
          "record":{"${'$'}type":"app.bsky.feed.post","text":"hi @me.bsky.social","createdAt":"2024-05-01T10:20:30.000Z",
            "facets":[{"index":{"byteStart":3,"byteEnd":18},"features":[{"${'$'}type":"app.bsky.richtext.facet#mention","did":"did:plc:me"}]}]},
          ${embed?.let { "\"embed\":$it," } ?: ""}
          "repostCount":3,"indexedAt":"2024-05-01T10:20:31.000Z"}
         ${reply?.let { ",\"reply\":$it" } ?: ""}
         ${reason?.let { ",\"reason\":$it" } ?: ""}}
    """.trimIndent()

    @Test
    fun repostOfReplyWithQuoteBecomesOneUniversalPost() {
        val parent = """{"uri":"at://did:plc:me/app.bsky.feed.post/1","cid":"bafy-parent","author":${author("did:plc:me", "me.bsky.social")},
            "record":{"${'$'}type":"app.bsky.feed.post","text":"question","createdAt":"2024-05-01T10:00:00Z"},"indexedAt":"2024-05-01T10:00:00Z"}"""
        val quote = """{"${'$'}type":"app.bsky.embed.record#view","record":{"${'$'}type":"app.bsky.embed.record#viewRecord",
            "uri":"at://did:plc:carol/app.bsky.feed.post/9","cid":"bafy-quoted","author":${author("did:plc:carol", "carol.example.com")},
            "value":{"${'$'}type":"app.bsky.feed.post","text":"quoted text","createdAt":"2024-04-30T00:00:00Z"},"indexedAt":"2024-04-30T00:00:01Z"}}"""
        val repost = """{"${'$'}type":"app.bsky.feed.defs#reasonRepost","by":${author("did:plc:dave", "dave.bsky.social", "Dave")},"indexedAt":"2024-05-01T11:00:00Z"}"""
        // The reply's root and parent are the same post by me.
        val status = factory.createStatus(item("bafy-post", repost, """{"root":$parent,"parent":$parent}""", quote))

        val post = status.toUniversalPost(AccountId("did:plc:me"))

        // the reply names the parent's author (default domain dropped) above the text
        assertEquals("@me\nhi @me.bsky.social", post.text)
        assertEquals("Bob", post.user.name)
        // The screen name drops the bsky.social suffix.
        assertEquals("bob", post.user.screenName)
        // The date is the record's createdAt, which is one second before indexedAt, so this
        // assertion tells the two apart.
        assertEquals(Date(1714558830000L), post.date)
        assertEquals("Dave", post.repostedBy?.name)
        assertEquals(3, post.repostCount)
        // The parent's author is the account, so this is a reply to me, and the facet's did makes
        // it a mention to me too; the author is bob, so it is not my post.
        assertTrue(post.isReplyToMe)
        assertTrue(post.isMentionToMe)
        assertFalse(post.isMyPost)
        assertEquals("quoted text", post.quotedPost?.text)
        // A handle outside the default domain is kept whole.
        assertEquals("carol.example.com", post.quotedPost?.user?.screenName)
        // As with the post itself, the quoted date comes from the value's createdAt, not its
        // indexedAt.
        assertEquals(Date(1714435200000L), post.quotedPost?.date)
    }

    @Test
    fun listKeysKeepRepostsAndPinsApartFromThePost() {
        // All three items share the cid c1.
        val plain = BsStatusListData(factory.createStatus(item("c1")))
        val repost = BsStatusListData(factory.createStatus(item("c1",
            """{"${'$'}type":"app.bsky.feed.defs#reasonRepost","by":${author("did:plc:dave", "dave.bsky.social")}}""")))
        val pinned = BsStatusListData(factory.createStatus(item("c1", """{"${'$'}type":"app.bsky.feed.defs#reasonPin"}""")))

        assertEquals("c1", plain.id)
        // The repost id appends the reposter's did and the pin appends _pinned, so the three rows
        // get distinct keys.
        assertEquals("c1_did:plc:dave", repost.id)
        assertEquals("c1_pinned", pinned.id)
        assertFalse(plain.pinnedTweet)
        assertTrue(pinned.pinnedTweet)
        // each row reads its own item back from the status cache
        assertTrue(repost.isStatusLoaded)
        // The repost row's status keeps its reason, including the reposter's did.
        assertEquals("did:plc:dave", repost.status?.reason?.asReasonRepost?.by?.did)
    }
}
