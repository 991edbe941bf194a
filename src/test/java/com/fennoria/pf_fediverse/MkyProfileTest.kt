/*
 * Opens Misskey user profiles the way the app does, through LaunchMkyMainActivityPresenter, and
 * checks MkyProfileFragment's views and actions against a local FediverseServer. setUp looks up
 * the account's own user id on the server first, because openProfile compares that id to tell
 * one's own profile from another user's. openProfile records the intent the presenter launches,
 * starts FennoRia with it, and waits until the profile has its user and, for another user, the
 * relation. Actions are done through the profile's buttons and dialogs. Results are then checked
 * on the server with misskey4j and in the view model, with waitFor running the main looper in
 * between.
 */
package com.fennoria.pf_fediverse

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.emoji.ui.EmojiImageSpan
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.pf_fediverse.mky_profile.MkyProfileFragment
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import misskey4j.MisskeyFactory
import misskey4j.api.request.blocks.BlocksCreateRequest
import misskey4j.api.request.blocks.BlocksListRequest
import misskey4j.api.request.i.IRequest
import misskey4j.api.request.users.UsersRelationRequest
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.entity.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * A Misskey user's profile as the app opens it: alice taps bob, LaunchMkyMainActivityPresenter
 * starts the main screen with his user deck (profile, notes, pinned notes, media), whose profile tab is
 * FragmentProviderFullImpl's MkyProfileFragment; it loads bob and alice's relation to him from the
 * Misskey stand-in. Follow/unfollow, mute and block act from it.
 */
@RunWith(RobolectricTestRunner::class)
class MkyProfileTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount
    private lateinit var host: String

    /**
     * Keeps the intent passed to launch instead of starting anything, so the test can build the
     * activity from it. unregister does nothing.
     */
    private class RecordingLauncher : ActivityResultLauncher<Intent>() {
        var launched: Intent? = null
        override val contract: ActivityResultContract<Intent, *> = ActivityResultContracts.StartActivityForResult()
        override fun launch(input: Intent, options: ActivityOptionsCompat?) {
            launched = input
        }
        override fun unregister() {}
    }

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        host = FediverseServer.start(0).removePrefix("http://")
        // alice's own id on the server: her own profile is the one whose id is the account's
        val aliceId = MisskeyFactory.getInstanceWithOwnedAccessToken(host, "token-alice").accounts().i(IRequest.builder().build()).get().id
        alice = TPAccount.of(aliceId, "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    private val misskey get() = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, logger)

    /**
     * Looks up bob by username on every call, so it needs the server to be running.
     */
    private fun bob(): User = misskey.users().show(UsersShowSingleRequest.builder().username("bob").build()).get()

    /**
     * Asks for the relation to one user id; single() takes its only entry.
     */
    private fun aliceFollowsBob(): Boolean =
        misskey.users().relation(UsersRelationRequest.builder().userId(listOf(bob().id)).build()).get().single().following

    /**
     * Polls for up to 20 s of wall time. Each round advances the main looper's clock by 200 ms,
     * then returns the first non-null result of what. Throws AssertionError on timeout.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Tests that must open the same User twice pass it in, because bob() needs the server.
     */
    private fun openBobsProfile(bob: User = bob()): Pair<FennoRia, MkyProfileFragment> = openProfile(bob)

    private fun openProfile(user: User): Pair<FennoRia, MkyProfileFragment> {
        val launcher = RecordingLauncher()
        // The same launcher fills both launcher parameters, so whichever one showUserTimeline uses
        // is recorded.
        LaunchMkyMainActivityPresenter(app, alice.accountIdWIN, logger, launcher, launcher)
            .showUserTimeline(user.id, user.toScreenNameWIN(alice.instanceName), true)
        val activity = Robolectric.buildActivity(FennoRia::class.java, launcher.launched).setup().get()
        // (one's own profile has no relation to load)
        val isMe = user.id == alice.accountId.rawValue
        val profile = waitFor {
            activity.supportFragmentManager.fragments.filterIsInstance<MkyProfileFragment>().singleOrNull()
                ?.takeIf { it.user != null && (isMe || it.viewModel.relation.value != null) }
        }
        return activity to profile
    }

    /** Opens the profile's other menu (the "..." button) and taps the item. */
    private fun pickFromOtherMenu(profile: MkyProfileFragment, label: String) {
        profile.requireView().findViewById<Button>(com.fennoria.pf_fediverse.R.id.another_button)!!.performClick()
        val list = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView }
        // Each row is built from the list's adapter with getView, and its text1 holds the menu
        // label.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text1)!! }
        // first throws if no row's label matches exactly.
        rows.first { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses OK on the confirmation dialog the action shows (built once the account icon is in). */
    private fun confirm() {
        // Takes the most recent dialog, but only once it is showing.
        val dialog = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the dialog hands the click to its listener through the main looper
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingAUserOpensHisProfileBesideHisNotes() {
        val (activity, profile) = openBobsProfile()

        assertEquals("bob", profile.user!!.username)
        val view = profile.requireView()
        // bob is a user of alice's own server: no host after his name
        assertEquals("@bob", view.findViewById<TextView>(com.fennoria.pf_fediverse.R.id.screen_name_text)!!.text.toString())
        // alice follows bob in the stand-in's data
        assertEquals("Following", view.findViewById<Button>(com.fennoria.pf_fediverse.R.id.follow_button)!!.text.toString())
        // the user deck: profile, notes, pinned notes, media; the notes tab beside holds bob's notes
        assertEquals(4, activity.viewModel.tabCount)
        // Index 1 is the notes tab, by the deck order profile, notes, pinned notes, media.
        val notesTab = activity.mFragmentPagerAdapter!!.getFragment(1) as LegacyTimelineFragment
        val notes = waitFor {
            notesTab.viewModel.mStatusList.mapNotNull { (it as? MkyNoteListData)?.note }
                .takeIf { it.isNotEmpty() && !notesTab.pagerFragmentViewModel.isCurrentJobRunning() }
        }
        assertEquals(setOf("bob"), notes.map { it.user.username }.toSet())
    }

    @Test
    fun followButtonUnfollowsThenFollowsAgain() {
        val (_, profile) = openBobsProfile()
        val followButton = profile.requireView().findViewById<Button>(com.fennoria.pf_fediverse.R.id.follow_button)!!

        // Tapping Following opens a confirmation, and the unfollow is sent only after confirm().
        followButton.performClick()
        confirm()
        // the profile asks for the relation again a moment after the change
        waitFor { profile.viewModel.relation.value?.following?.takeIf { !it } }
        assertEquals(false, aliceFollowsBob())
        // After the relation reloads, the button label changes back to "Follow".
        assertEquals("Follow", followButton.text.toString())

        followButton.performClick()
        confirm()
        waitFor { profile.viewModel.relation.value?.following?.takeIf { it } }
        assertEquals(true, aliceFollowsBob())
    }

    @Test
    fun muteKeepsTheUserInTheMuteListAndBlockBlocksHimOnTheServer() {
        val (_, profile) = openBobsProfile()
        val bob = profile.user!!
        val bobWIN = bob.toScreenNameWIN(alice.instanceName)

        // the profile's other menu: Mute, then Block
        pickFromOtherMenu(profile, "Mute")
        confirm()
        // The mute is stored locally in MuteConfig, keyed by "@" plus the user's acct; the server
        // is not asked.
        assertTrue(MuteConfig.any(MuteType.User, "@${bobWIN.toAcct}"))

        // The label must match exactly, including its ellipsis.
        pickFromOtherMenu(profile, "Block…")
        confirm()
        // The block is checked on the server's own block list.
        waitFor { misskey.blocks().list(BlocksListRequest.builder().build()).get().map { it.blockee.username }.takeIf { "bob" in it } }
        // the reload after the block shows the block mark
        waitFor { profile.viewModel.relation.value?.blocking?.takeIf { it } }
    }

    private fun View.button(id: Int) = findViewById<Button>(id)!!

    @Test
    fun ownProfileOffersEditInsteadOfFollowAndMessages() {
        // The account's own User, fetched from the server with its token; its id equals the
        // account id, so openProfile does not wait for a relation.
        val me = MisskeyFactory.getInstanceWithOwnedAccessToken(host, "token-alice").accounts().i(IRequest.builder().build()).get()
        val (_, profile) = openProfile(me)
        val view = profile.requireView()

        assertEquals(View.VISIBLE, view.button(com.fennoria.pf_fediverse.R.id.profile_edit_button).visibility)
        assertEquals(
            listOf(View.GONE, View.GONE, View.GONE),
            listOf(com.fennoria.pf_fediverse.R.id.follow_button, com.fennoria.pf_fediverse.R.id.send_mention_button, com.fennoria.pf_fediverse.R.id.send_dm_button)
                .map { view.button(it).visibility },
        )
    }

    @Test
    fun aMessageToAUserWhoBlocksYouIsRefused() {
        // Bob blocks the account on the server before the profile opens, so the loaded relation
        // already includes the block.
        MisskeyFactory.getInstanceWithOwnedAccessToken(host, "token-bob").blocks()
            .create(BlocksCreateRequest.builder().userId(alice.accountId.rawValue).build())
        val (activity, profile) = openBobsProfile()

        profile.requireView().button(com.fennoria.pf_fediverse.R.id.send_dm_button).performClick()
        assertEquals("You cannot send a direct message to this user.", ShadowToast.getTextOfLatestToast())
        // When the message is refused, only a toast is shown and no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theNoteAndFollowingCountAreasAnswerATap() {
        val (activity, profile) = openBobsProfile()
        val view = profile.requireView()

        // View.performClick returns true only if a click listener ran, so both areas must have
        // one.
        assertTrue((view.findViewById<View>(com.fennoria.pf_fediverse.R.id.note_count_text)!!.parent as View).performClick())
        assertTrue(view.findViewById<View>(com.fennoria.pf_fediverse.R.id.following_count_linear_layout)!!.performClick())
        // the following area opens bob's follow list
        assertNotNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aCustomEmojiInTheNameIsRedrawnWhileTheProfileIsShown() {
        val (_, profile) = openBobsProfile()
        // bob's name is "Bob :blobcat:"
        val name = profile.requireView().findViewById<TextView>(com.fennoria.pf_fediverse.R.id.name_text)!!
        // Waits until the name text is a Spanned holding at least one EmojiImageSpan.
        waitFor { (name.text as? Spanned)?.takeIf { it.getSpans(0, it.length, EmojiImageSpan::class.java).isNotEmpty() } }

        // The invalidation flag is cleared and the clock advanced 600 ms. The name must be
        // invalidated again in that time, which shows the emoji keeps redrawing while the profile
        // is shown.
        shadowOf(name).clearWasInvalidated()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(shadowOf(name).wasInvalidated())
    }

    @Test
    fun withoutTheServerTheProfileShowsWhatWasLoadedLast() {
        val bob = bob()
        // The first open, with the server running, loads the profile and relation and saves them.
        openBobsProfile(bob)
        FediverseServer.stop()

        // the profile and the relation come from the account's cache files
        val (_, profile) = openBobsProfile(bob)
        assertEquals("bob", profile.user!!.username)
        // following is still true, the value loaded before the server stopped.
        assertEquals(true, profile.viewModel.relation.value!!.following)
    }
}
