/*
 * Opens a Bluesky user's profile the way the app does, against a local Bluesky server, and checks
 * the header, follow and unfollow, the chat button and the error cases. setUp signs alice and bob
 * in and stores alice as the current account, so every screen runs as her. openProfile has the
 * real presenter build the user-deck intent, catches it with RecordingLauncher and starts it
 * through start, which records every activity controller so tearDown can destroy them in reverse
 * order. The tests wait on fragment state with waitFor, use settle where something must not
 * happen, and check the server's follow state directly.
 */
package com.fennoria.pf_bsky.profile

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.status
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.pf_bsky.chat.BsChatFragment
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.stubs.bluesky.BlueskyServer
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetProfileRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphDeleteFollowRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoForMembersRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import java.time.Duration

/**
 * A Bluesky user's profile as the app opens it: a tap on a poster's icon in alice's home tab
 * starts the main screen with his user deck (profile, posts, media), whose profile tab is
 * FragmentProviderFullImpl's BsProfileFragment; it loads the user and the chat with him from the
 * Bluesky stand-in. Follow/unfollow and the chat act from it.
 */
@RunWith(RobolectricTestRunner::class)
class BsProfileTest {

    /**
     * Has no activity of its own; it reaches the Compose content of activities the tests start,
     * and it runs only through the rule below.
     */
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = com.fennoria.composeRuleAfterOtherTests(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount
    private lateinit var bob: TPAccount

    /**
     * Controllers of every activity the test starts, oldest first; tearDown destroys them newest
     * first.
     */
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<FennoRia>>()

    /** The main screen for the intent; destroyed when the test ends, so its tabs' loads stop. */
    private fun start(intent: Intent? = null): FennoRia =
        Robolectric.buildActivity(FennoRia::class.java, intent).also { started += it }.setup().get()

    /**
     * Keeps the last intent it was asked to launch and starts nothing, so openProfile can start
     * that intent itself through start.
     */
    private class RecordingLauncher : ActivityResultLauncher<Intent>() {
        var launched: Intent? = null
        // Only there to satisfy the launcher's abstract member; launch below never uses it.
        override val contract: ActivityResultContract<Intent, *> = ActivityResultContracts.StartActivityForResult()
        override fun launch(input: Intent, options: ActivityOptionsCompat?) {
            launched = input
        }
        override fun unregister() {}
    }

    /**
     * Returns the account with the access JWT as token and the refresh JWT as tokenSecret; the
     * server must already be running.
     */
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
        bob = signIn(BlueskyServer.BOB)
        // Unlike the chat list test, every test here runs as alice, so she is stored and made
        // current once in setUp.
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        // Newest first, then the looper is idled so the destroy callbacks run before the account
        // is deleted and the server stops.
        started.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * Polls for up to 20 seconds: each round advances the main looper by 100 ms and sleeps 20 ms
     * of real time so calls to the server can finish; it returns the first non-null value and
     * throws AssertionError on timeout.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The profile tab of the activity once its profile has loaded or its error is shown. */
    private fun profileOf(activity: FennoRia): BsProfileFragment = waitFor {
        // Needs exactly one profile fragment that is not refreshing and has either a profile or a
        // snackbar; the snackbar case lets the error test return when the load fails.
        activity.supportFragmentManager.fragments.filterIsInstance<BsProfileFragment>().singleOrNull()
            ?.takeIf { !it.viewModel.isRefreshing.value && (it.viewModel.profile.value != null || snackbarText(activity) != null) }
    }

    private fun openProfile(user: TPAccount): Pair<FennoRia, BsProfileFragment> {
        val launcher = RecordingLauncher()
        // The same launcher is passed for both launcher parameters, so whichever one the presenter
        // uses records the intent.
        LaunchBsMainActivityPresenter(app, alice.accountIdWIN, MyLogger("[test]"), launcher, launcher)
            .showUserTimeline(user.accountId.value, ScreenNameWIN(user.screenName, InstanceName.bsky_social), true)
        // Starts the recorded intent; if the presenter launched nothing it is null.
        val activity = start(launcher.launched)
        return activity to profileOf(activity)
    }

    /**
     * Asks the server, as alice, for bob's profile; viewer.following holds her follow record's URI
     * and is null when she does not follow him.
     */
    private fun aliceFollowsBob(): Boolean = bsky.actor().getProfile(
        ActorGetProfileRequest(BearerTokenAuthProvider(alice.token)).also { it.actor = bob.accountId.value }
    ).data.viewer?.following != null

    /**
     * A fixed wait of 15 rounds, about 1.5 s of looper time and 300 ms of sleep, for checks that
     * something does not happen, where waitFor would only time out.
     */
    private fun settle() {
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Presses OK on the confirmation dialog the action shows. */
    private fun confirm() {
        // Waits for the newest dialog to be an AlertDialog that is showing, so it fails if the
        // action shows no confirmation.
        val dialog = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun snackbarText(activity: FennoRia): String? {
        // Depth-first search from the decor view for the Material snackbar text view; it returns
        // the first match or null.
        fun find(v: View): TextView? = when {
            v.id == com.google.android.material.R.id.snackbar_text -> v as TextView
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)?.text?.toString()
    }

    @Test
    fun tappingAPostersIconOpensHisProfileBesideHisPosts() {
        val home = start()
        // With no intent, the screen opens alice's default deck; setting the selected side-menu
        // entry to her home timeline's index switches to that tab.
        home.viewModel.sideMenuClicked.value = home.viewModel.deckValue.indexOfFirst { it.type == PaneType.BS_HOME_TIMELINE }
        val homeTab = home.supportFragmentManager.fragments.filterIsInstance<BsTimelineFragment>()
            .first { it.viewModel.paneInfo.type == PaneType.BS_HOME_TIMELINE }
        // Waits until the home timeline holds a post by bob and returns that post.
        val bobsPost = waitFor {
            homeTab.viewModel.uiState.value.items.filterIsInstance<BsStatusListData>()
                .firstOrNull { it.status?.post?.author?.handle == BlueskyServer.BOB }?.status
        }
        // the tap on the post's icon, as the row hands it to the tab's listener
        homeTab.viewModel.listener.onClickUserIcon(bobsPost.post.author!!)

        // The icon tap starts the user deck for a result, and that intent is replayed below.
        val intent = waitFor { shadowOf(home).nextStartedActivityForResult }.intent
        // (alice's deck has her own profile tab: only bob's deck stays)
        started.removeAt(0).pause().stop().destroy()
        val activity = start(intent)
        val profile = profileOf(activity)
        assertEquals(bob.accountId.value, profile.viewModel.profile.value!!.did)
        // the header as the screen draws it
        compose.onNodeWithTag("displayName").assertTextEquals("Bob")
        compose.onNodeWithTag("handle").assertTextEquals("@bob.bsky.social")
        compose.onNodeWithTag("description").assertTextEquals("Bob here.")
        // The count text is the first child in the unmerged tree, so the unmerged tree is asked
        // for.
        compose.onNodeWithTag("postsCount", useUnmergedTree = true).onChildAt(0).assertTextEquals("2")
        compose.onNodeWithTag("followsCount", useUnmergedTree = true).onChildAt(0).assertTextEquals("1")
        compose.onNodeWithTag("followersCount", useUnmergedTree = true).onChildAt(0).assertTextEquals("1")
        // alice follows bob in the stand-in's data
        compose.onNodeWithTag("followButton").assertTextEquals("Following")

        // the user deck: profile, posts, media; the posts tab beside holds bob's posts
        assertEquals(3, activity.viewModel.tabCount)
        // Tab 1 is the posts tab, after the profile tab at 0.
        val postsTab = activity.mFragmentPagerAdapter!!.getFragment(1) as BsTimelineFragment
        val posts = waitFor {
            postsTab.viewModel.uiState.value.items.filterIsInstance<BsStatusListData>()
                .map { it.status?.post?.getToFeedPost()?.text }.takeIf { it.isNotEmpty() }
        }
        // Compared as a set, so the order of the posts does not matter.
        assertEquals(setOf("First post from Bob.", "Morning, Alice!"), posts.toSet())
    }

    @Test
    fun followButtonUnfollowsThenFollowsAgain() {
        val (_, profile) = openProfile(bob)

        // Alice already follows bob, so the first tap unfollows him and asks for confirmation.
        compose.onNodeWithTag("followButton").performClick()
        confirm()
        // the fragment reloads the profile once the follow record is gone
        waitFor { profile.viewModel.profile.value?.takeIf { it.viewer?.following == null } }
        assertEquals(false, aliceFollowsBob())
        compose.onNodeWithTag("followButton").assertTextEquals("Follow")

        compose.onNodeWithTag("followButton").performClick()
        confirm()
        waitFor { profile.viewModel.profile.value?.takeIf { it.viewer?.following != null } }
        assertEquals(true, aliceFollowsBob())
    }

    @Test
    fun theMessageButtonOpensTheChatWithHim() {
        val (activity, profile) = openProfile(bob)
        // The conversation is loaded after the profile, so it is waited for separately.
        val convo = waitFor { profile.viewModel.chatForMember.value }
        // the same conversation the chat service gives alice for bob
        assertEquals(
            bsky.convo().getConvoForMembers(
                ConvoGetConvoForMembersRequest(BearerTokenAuthProvider(alice.token)).also { it.members = listOf(bob.accountId.value) }
            ).data.convo.id,
            convo.id
        )

        compose.onNodeWithTag("messageButton").performClick()
        // The message button starts a main activity for a result with a BS_CHAT pane for this
        // conversation.
        val chatActivity = start(waitFor { shadowOf(activity).nextStartedActivityForResult }.intent)
        val chat = waitFor { chatActivity.supportFragmentManager.fragments.filterIsInstance<BsChatFragment>().singleOrNull() }
        assertEquals(PaneType.BS_CHAT, chat.paneInfo.type)
        assertEquals(convo.id, chat.paneInfo.param.convoId)
    }

    @Test
    fun onesOwnProfileOffersEditingAndNoFollowOrChat() {
        // Opening alice's own profile as alice takes the isMe path, where no chat is looked up.
        val (_, profile) = openProfile(alice)

        assertTrue(profile.viewModel.isMe.value)
        assertNull(profile.viewModel.chatForMember.value)
        compose.onNodeWithTag("followButton").assertDoesNotExist()
        compose.onNodeWithTag("messageButton").assertDoesNotExist()
    }

    @Test
    fun aHandleTappedInTheDescriptionOpensThatUsersDeckByHisDid() {
        val (activity, profile) = openProfile(alice)

        // The handle is passed with its "@"; the started intent carries the DID that the handle
        // resolves to and the bare handle.
        profile.viewModel.onClickUserName("@bob.bsky.social")
        val intent = waitFor { shadowOf(activity).nextStartedActivityForResult?.intent }
        assertEquals(bob.accountId.value, intent.getStringExtra("USER_ID"))
        assertEquals("bob.bsky.social", intent.getStringExtra("USER_SCREEN_NAME"))
    }

    @Test
    fun aUserWhoTakesNoMessagesFromAliceHasNoChatButtonAndNoError() {
        // bob takes messages only from those he follows: he stops following alice
        val aliceFollow = bsky.actor().getProfile(
            ActorGetProfileRequest(BearerTokenAuthProvider(bob.token)).also { it.actor = alice.accountId.value }
        ).data.viewer!!.following!!
        bsky.graph().deleteFollow(GraphDeleteFollowRequest(BearerTokenAuthProvider(bob.token)).also {
            it.uri = aliceFollow
            it.rkey = aliceFollow.substringAfterLast("/")
        })

        // The profile still loads; only the chat lookup is expected to come back empty.
        val (activity, profile) = openProfile(bob)
        assertEquals("Bob", profile.viewModel.profile.value!!.displayName)
        // the chat is asked for after the profile
        settle()
        assertNull(profile.viewModel.chatForMember.value)
        compose.onNodeWithTag("messageButton").assertDoesNotExist()
        // The refused chat lookup must not show a snackbar.
        assertNull(snackbarText(activity))
    }

    @Test
    fun aProfileThatCannotBeLoadedShowsTheErrorAndNoHeader() {
        // An account the server does not know, so loading its profile fails.
        val nobody = TPAccount.of("did:plc:nobodyhere", "nobody.bsky.social", "bsky.social", ServiceType.Bluesky)
        val (activity, profile) = openProfile(nobody)

        assertNull(profile.viewModel.profile.value)
        // No rows are offered when the profile fails to load.
        assertEquals(0, profile.viewModel.itemCount)
        assertTrue(snackbarText(activity)!!.isNotEmpty())
        compose.onNodeWithTag("displayName").assertDoesNotExist()
    }
}
