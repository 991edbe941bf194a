/*
 * Robolectric tests of a Mastodon user's profile screen, run against a local FediverseServer with
 * alice as the current account. openProfile lets LaunchMstMainActivityPresenter build the intent,
 * catches it in a RecordingLauncher, starts FennoRia with it and waits until MstProfileFragment
 * holds the user and, for anyone but alice, her relation to him. Tests act through the profile's
 * buttons and dialogs, and then read the server's state through a mastodon4j client signed in as
 * alice. tearDown removes alice's account and stops the server; the activities are left as they
 * are.
 */
package com.fennoria.pf_fediverse.mst_profile

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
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
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.shared_core.util.Mastodon4jUtil
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
 * A Mastodon user's profile as the app opens it: alice taps bob in a toot, the user menu's
 * LaunchMstMainActivityPresenter starts the main screen with his user deck (profile, toots, pinned
 * toots, media), whose profile tab is FragmentProviderFullImpl's MstProfileFragment; it loads bob
 * and alice's relation to him from the fediverse stand-in. Follow/unfollow, mute and block act
 * from it.
 */
@RunWith(RobolectricTestRunner::class)
class MstProfileTest {

    /**
     * The application context serves as the presenter's context, so no activity has to exist
     * before the profile is opened.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount
    private lateinit var host: String

    /**
     * Keeps the intent it is given instead of starting anything, so the test can start FennoRia
     * with that intent itself.
     */
    private class RecordingLauncher : ActivityResultLauncher<Intent>() {
        var launched: Intent? = null
        /**
         * The contract is required by the abstract launcher; this class never uses it to start an
         * activity.
         */
        override val contract: ActivityResultContract<Intent, *> = ActivityResultContracts.StartActivityForResult()
        override fun launch(input: Intent, options: ActivityOptionsCompat?) {
            // Only the last intent is kept, and options are ignored.
            launched = input
        }
        override fun unregister() {}
    }

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        host = FediverseServer.start(0).removePrefix("http://")
        // alice's id comes from the server's own data, so relations looked up on the server refer
        // to the same account the app uses.
        val aliceId = JSONObject(call("GET", "accounts/verify_credentials", "token-alice")).getString("id")
        alice = TPAccount.of(aliceId, "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        // Removes the account setUp added, so the next test adds alice to a repository without
        // her.
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * Sends a request with no body as the token's user and returns the answer's text; an error
     * status throws when the stream is read.
     */
    private fun call(method: String, path: String, token: String): String {
        val connection = java.net.URL("http://$host/api/v1/$path").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection.inputStream.bufferedReader().readText()
    }

    /**
     * A getter, so every use asks Mastodon4jUtil for a client for alice's account.
     */
    private val mastodon get() = Mastodon4jUtil.getMastodonClient(alice.accountIdWIN, logger)

    private fun bob(): Account = mastodon.accounts.lookup("bob").executeAndGetValue()

    /**
     * single fails unless the server answers with exactly one relationship, the one to bob's id.
     */
    private fun relationToBob() = mastodon.accounts.getRelationships(listOf(bob().id)).executeAndGetValue().single()

    /**
     * Polls for up to 20 seconds of wall-clock time. Each round advances the main looper by 200 ms
     * and returns the first non-null result, so callers wrap a wanted boolean in takeIf to keep
     * waiting: takeIf { !it } on false returns false, which is not null and ends the wait.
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

    private fun openProfile(user: Account = bob()): Pair<FennoRia, MstProfileFragment> {
        val launcher = RecordingLauncher()
        // The same recorder is passed for both launcher parameters, so launched holds whichever
        // intent the presenter sends last.
        LaunchMstMainActivityPresenter(app, alice.accountIdWIN, logger, launcher, launcher)
            .showUserTimeline(user.id, user.toScreenNameWIN(alice.instanceName), true)
        val activity = Robolectric.buildActivity(FennoRia::class.java, launcher.launched).setup().get()
        // (one's own profile has no relation to load)
        val isMe = user.id == alice.accountId.rawValue
        val profile = waitFor {
            activity.supportFragmentManager.fragments.filterIsInstance<MstProfileFragment>().singleOrNull()
                ?.takeIf { it.user != null && (isMe || it.viewModel.relationship.value != null) }
        }
        return activity to profile
    }

    /**
     * The double-bang throws at once if the view is missing from the layout.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun View.button(id: Int) = findViewById<Button>(id)!!

    /** Opens the profile's other menu (the "..." button) and taps the item. */
    private fun pickFromOtherMenu(profile: MstProfileFragment, label: String) {
        profile.requireView().button(R.id.another_button).performClick()
        // The list is read only once an AlertDialog is showing, since the menu may not appear at
        // the moment of the click.
        val list = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView }
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text1)!! }
        // The label must match a row's text exactly; first throws when no row matches.
        rows.first { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses OK on the confirmation dialog the action shows. */
    private fun confirm() {
        val dialog = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        // OK is pressed only on a dialog that is showing, and the looper then runs the action it
        // starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingAUserOpensHisProfileWithCountsBesideHisToots() {
        val bob = bob()
        val (activity, profile) = openProfile(bob)

        val view = profile.requireView()
        assertEquals("@bob", view.text(R.id.screen_name_text))
        assertEquals(bob.displayName, view.text(R.id.name_text))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.background_image_view)!!.visibility)
        // the counts as the server has them
        assertEquals(bob.statusesCount.toString(), view.text(R.id.toot_count_text))
        assertEquals(bob.followersCount.toString(), view.text(R.id.follower_count_text))
        assertEquals(bob.followingCount.toString(), view.text(R.id.following_count_text))
        // alice follows bob in the stand-in's data
        assertEquals("Following", view.button(R.id.follow_button).text.toString())
        // and bob follows alice: "follows you"
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.followed_text)!!.visibility)

        // the user deck: profile, toots, pinned toots, media; the toots tab beside holds bob's toots
        assertEquals(4, activity.viewModel.tabCount)
        // Index 1 is the toots tab, which follows the profile tab in the user deck.
        val tootsTab = activity.mFragmentPagerAdapter!!.getFragment(1) as MstTimelineFragment
        val toots = waitFor {
            tootsTab.viewModel.mStatusList.mapNotNull { (it as? MstStatusListData)?.status }
                .takeIf { it.isNotEmpty() && !tootsTab.pagerFragmentViewModel.isCurrentJobRunning() }
        }
        assertEquals(setOf("bob"), toots.map { it.account!!.acct }.toSet())
    }

    @Test
    fun tappingTheFollowingCountAreaOpensTheFollowingList() {
        val (activity, profile) = openProfile()

        (profile.requireView().findViewById<View>(R.id.following_count_text)!!.parent as View).performClick()
        // Tapping the count's parent area asks for the list screen with its INITIAL_TAB extra set
        // to "FOLLOW".
        assertEquals("FOLLOW", shadowOf(activity).nextStartedActivity?.getStringExtra("INITIAL_TAB"))
    }

    @Test
    fun followButtonUnfollowsThenFollowsAgain() {
        val (_, profile) = openProfile()
        val followButton = profile.requireView().button(R.id.follow_button)

        // alice follows bob at the start, so the first click unfollows and the second follows
        // again, each after confirming.
        followButton.performClick()
        confirm()
        waitFor { profile.viewModel.relationship.value?.isFollowing?.takeIf { !it } }
        // The server's state is checked as well as the view model's.
        assertEquals(false, relationToBob().isFollowing)
        assertEquals("Follow", followButton.text.toString())

        followButton.performClick()
        confirm()
        waitFor { profile.viewModel.relationship.value?.isFollowing?.takeIf { it } }
        assertEquals(true, relationToBob().isFollowing)
    }

    @Test
    fun muteKeepsTheUserInTheMuteListAndBlockBlocksHimOnTheServer() {
        val (_, profile) = openProfile()
        // bob's screen name as seen from alice's instance, which is the form the mute list stores.
        val bobWIN = profile.user!!.toScreenNameWIN(alice.instanceName)

        pickFromOtherMenu(profile, "Mute")
        confirm()
        // The entry is looked up as "@" followed by toAcct.
        assertTrue(MuteConfig.any(MuteType.User, "@${bobWIN.toAcct}"))

        pickFromOtherMenu(profile, "Block…")
        confirm()
        // The block is first awaited on the server and then in the reloaded relation.
        waitFor { relationToBob().isBlocking.takeIf { it } }
        // the reload after the block shows the block mark
        waitFor { profile.viewModel.relationship.value?.isBlocking?.takeIf { it } }
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.blocking_icon)!!.visibility)
    }

    @Test
    fun hidingBobsBoostsTurnsTheFollowsReblogsOff() {
        val (_, profile) = openProfile()
        // Boosts are shown at first, so hiding them has something to turn off.
        assertEquals(true, profile.viewModel.relationship.value!!.isShowBoost)

        // The menu label is built from the resource string by the fragment's
        // replaceTootsBoostFavorites, so the test matches the text the menu shows.
        pickFromOtherMenu(profile, profile.replaceTootsBoostFavorites(com.fennoria.public_resource.R.string.hide_retweet))
        confirm()
        waitFor { profile.viewModel.relationship.value?.isShowBoost?.takeIf { !it } }
        assertEquals(false, relationToBob().isShowingReblogs)
        // Hiding boosts leaves the follow itself in place.
        assertEquals(true, relationToBob().isFollowing)
    }

    @Test
    fun ownProfileOffersEditInsteadOfFollowAndMessages() {
        // Fetches alice's own account, so openProfile sees a matching id and skips the wait for a
        // relation.
        val me = mastodon.accounts.getAccount(alice.accountId.rawValue).executeAndGetValue()
        val (_, profile) = openProfile(me)
        val view = profile.requireView()

        assertEquals(View.VISIBLE, view.button(R.id.profile_edit_button).visibility)
        // The follow, mention, message and other-menu buttons are all gone on her own profile.
        assertEquals(
            listOf(View.GONE, View.GONE, View.GONE, View.GONE),
            listOf(R.id.follow_button, R.id.send_mention_button, R.id.send_dm_button, R.id.another_button)
                .map { view.button(it).visibility },
        )
    }

    @Test
    fun aMessageToAUserWhoBlocksYouIsRefused() {
        // bob blocks alice on the server before the profile loads, so the relation the profile
        // gets already carries the block.
        call("POST", "accounts/${alice.accountId.rawValue}/block", "token-bob")
        val (activity, profile) = openProfile()

        profile.requireView().button(R.id.send_dm_button).performClick()
        assertEquals("You cannot send a direct message to this user.", ShadowToast.getTextOfLatestToast())
        // After the toast no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutTheServerTheProfileShowsWhatWasLoadedLast() {
        val bob = bob()
        // The first opening loads bob and the relation, and the app stores them; the second
        // opening then runs with the server stopped.
        openProfile(bob)
        FediverseServer.stop()

        // the profile comes from the account's cache file, the relation from the database
        val (_, profile) = openProfile(bob)
        assertEquals("bob", profile.user!!.acct)
        // The relation still says alice follows bob, which shows it was read from what the first
        // opening stored.
        assertEquals(true, profile.viewModel.relationship.value!!.isFollowing)
    }
}
