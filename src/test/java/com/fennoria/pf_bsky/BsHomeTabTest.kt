package com.fennoria.pf_bsky

import android.os.Looper
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.status
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.stubs.bluesky.BlueskyServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import java.time.Duration

/**
 * The main screen with a Bluesky account: the deck's home tab is the BsTimelineFragment that
 * FragmentProviderFullImpl creates, and it fills from the Bluesky stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BsHomeTabTest {

    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount

    private fun signIn(handle: String): TPAccount {
        val session = bsky.server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = handle
                password = BlueskyServer.PASSWORD
            }
        ).data
        return TPAccount.of(session.did, handle, "bsky.social", ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
    }

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        BlueskyServer.start(443)
        alice = signIn(BlueskyServer.ALICE)
        val bob = signIn(BlueskyServer.BOB)
        bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(bob.token)).also { it.text = "bob on the home timeline" })
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    @Test
    fun theHomeTabShowsThePostsOfTheFollowedUsers() {
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val home = activity.viewModel.deckValue.indexOfFirst { it.type == PaneType.BS_HOME_TIMELINE }
        assertTrue(home >= 0)
        activity.viewModel.sideMenuClicked.value = home

        val homeTab = {
            activity.supportFragmentManager.fragments.filterIsInstance<BsTimelineFragment>()
                .firstOrNull { it.viewModel.paneInfo.type == PaneType.BS_HOME_TIMELINE }
        }
        val posts = {
            homeTab()?.viewModel?.uiState?.value?.items.orEmpty().filterIsInstance<BsStatusListData>()
                .map { it.status?.post?.getToFeedPost()?.text }
        }
        val until = System.currentTimeMillis() + 20_000
        while ("bob on the home timeline" !in posts() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(posts().toString(), "bob on the home timeline" in posts())
    }
}
