/*
 * Exercises the Bluesky repositories for like, repost, follow and thread loading against a local
 * BlueskyServer started on port 443, while the kbsky client targets the bsky.social service URI.
 * setUp signs alice and bob in with the server's shared password. It registers alice in the
 * account repository, whose accountIdWIN the repositories are given, and has bob publish one post.
 * Each test acts as alice through a repository and then reads the result back through kbsky with
 * alice's bearer token, so outcomes are checked on the server. The tests run under
 * RepositoryTestApplication and wrap their suspend calls in runBlocking.
 */
package com.fennoria.pf_bsky

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_bsky.profile.repository.BsFollowRepository
import com.fennoria.pf_bsky.timeline.repository.BsGetPostThreadRepository
import com.fennoria.pf_bsky.timeline.repository.BsLikeRepository
import com.fennoria.pf_bsky.timeline.repository.BsRepostRepository
import com.fennoria.stubs.bluesky.BlueskyServer
import com.fennoria.timeline_repository.RepositoryTestApplication
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetProfileRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostsRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

/**
 * The Bluesky timeline's like, repost, follow and thread requests (the repositories the timeline
 * and profile screens call) against the Bluesky stand-in, as alice on a post of bob's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RepositoryTestApplication::class)
class BsActionRepositoriesTest {

    private val logger = MyLogger("[test]")
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Matches the "bsky.social" host given to both accounts in signIn.
     */
    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount
    private lateinit var bob: TPAccount
    private lateinit var bobPostUri: String

    private fun signIn(handle: String): TPAccount {
        // createSession trades handle and password for the account's DID and a pair of JWTs.
        val session = bsky.server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = handle
                password = BlueskyServer.PASSWORD
            }
        ).data
        // The DID becomes the account id, the access JWT the token and the refresh JWT the
        // tokenSecret.
        return TPAccount.of(session.did, handle, "bsky.social", ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
    }

    /** bob's post as alice sees it (viewer = alice) */
    private fun postSeenByAlice(): FeedDefsPostView =
        bsky.feed().getPosts(
            FeedGetPostsRequest(BearerTokenAuthProvider(alice.token)).also { it.uris = listOf(bobPostUri) }
        ).data.posts.single()

    @Before
    fun setUp() {
        // Started before the sign-ins, which call the server.
        BlueskyServer.start(443)
        alice = signIn(BlueskyServer.ALICE)
        bob = signIn(BlueskyServer.BOB)
        AccountRepositoryImpl(app).addNewAccount(alice)
        // The post's URI is kept for the getPosts lookups and for the thread request.
        bobPostUri = bsky.feed().post(
            FeedPostRequest(BearerTokenAuthProvider(bob.token)).also { it.text = "a post of bob's" }
        ).data.uri
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    @Test
    fun aLikeIsRecordedOnThePostAndRemovedByItsUri() = runBlocking {
        val post = postSeenByAlice()
        val repository = BsLikeRepository(alice.accountIdWIN, logger)

        // A like names its subject by both cid and uri.
        repository.like(post.cid!!, post.uri!!)
        val liked = postSeenByAlice()
        // One like, since the post is new and only alice liked it.
        assertEquals(1, liked.likeCount)
        assertNotNull(liked.viewer?.like)

        // unlike takes the URI of alice's like record from viewer.like, not the post's URI.
        repository.unlike(liked.viewer!!.like!!)
        assertNull(postSeenByAlice().viewer?.like)
    }

    @Test
    fun aRepostIsRecordedOnThePostAndRemovedByItsUri() = runBlocking {
        val post = postSeenByAlice()
        val repository = BsRepostRepository(alice.accountIdWIN, logger)

        repository.repost(post.cid!!, post.uri!!)
        val reposted = postSeenByAlice()
        assertEquals(1, reposted.repostCount)
        assertNotNull(reposted.viewer?.repost)

        // deleteRepost likewise takes the repost record's URI from viewer.repost.
        repository.deleteRepost(reposted.viewer!!.repost!!)
        assertNull(postSeenByAlice().viewer?.repost)
    }

    @Test
    fun unfollowTakesTheFollowRecordAndFollowMakesANewOne() = runBlocking {
        val profile = {
            bsky.actor().getProfile(
                ActorGetProfileRequest(BearerTokenAuthProvider(alice.token)).also { it.actor = bob.accountId.value }
            ).data
        }
        val repository = BsFollowRepository(alice.accountIdWIN, logger)
        // alice follows bob in the stand-in's seed
        val followUri = profile().viewer!!.following!!

        // unfollow takes the follow record's URI, while follow below takes bob's DID.
        repository.unfollow(followUri)
        assertNull(profile().viewer?.following)

        repository.follow(bob.accountId.value)
        assertNotNull(profile().viewer?.following)
    }

    @Test
    fun theThreadOfAPostIsLoadedAsAViewPost() = runBlocking {
        // loadAsync is given the post's URI, and the thread's view post must carry that same URI.
        val thread = BsGetPostThreadRepository(alice.accountIdWIN, logger).loadAsync(bobPostUri)
        assertEquals(bobPostUri, thread.asViewPost!!.post.uri)
    }
}
