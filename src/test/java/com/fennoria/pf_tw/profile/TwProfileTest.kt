/*
 * Drives the main screen, FennoRia, under Robolectric against a TwitterServer, with alice signed
 * in through signInOnTwitterStandIn. bob posts through his own twitter4j instance. openBobsProfile
 * taps bob's tweet row and then the menu's title, builds the screen that tap started, and
 * loadedProfile waits until the user, the relationship and the current load have settled. Tests
 * then read the header views, or use follow, mute, block and spam through dialogs confirmed with
 * their positive button. The server's resulting state is checked through alice's own twitter4j
 * instance.
 */
package com.fennoria.pf_tw.profile

import com.fennoria.pf_tw.signInOnTwitterStandIn
import com.fennoria.pf_tw.signOutOfTwitterStandIn
import com.fennoria.pf_tw.twitterStandInAccount
import com.fennoria.pf_tw.waitUntil
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPAccount
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * A Twitter user's profile as the app opens it: alice taps bob's name at the top of his tweet's
 * menu in her home tab, the main screen starts with his user deck, whose first tab is
 * FragmentProviderFullImpl's TwProfileFragment (his tweets beside it), loaded from the Twitter
 * stand-in. Follow/unfollow, mute, block and spam reports act from it.
 */
@RunWith(RobolectricTestRunner::class)
class TwProfileTest {

    private val server = TwitterServer()

    private fun account(id: Long, name: String) = twitterStandInAccount(id, name)

    /**
     * Lazy, so the Koin lookup inside twitterStandInAccount runs on first use inside a test rather
     * than when the test class is built.
     */
    private val alice by lazy { account(1001, "alice") }
    private val bob by lazy { account(1002, "bob") }

    @Before
    fun setUp() {
        signInOnTwitterStandIn(server, alice)
        // Committed before any activity is built, so every screen in the test reads both
        // preferences as off.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
            .edit().putBoolean("UseAutoPager", false).putBoolean("UseOfficialAppForTweetOperation", false).commit()
    }

    @After
    fun tearDown() {
        signOutOfTwitterStandIn(server, alice)
    }

    private fun twitter(account: TPAccount) = TwitterInstanceProviderImpl().getTwitterInstance(account)

    private fun startMainScreen() = Robolectric.buildActivity(FennoRia::class.java).setup().get()

    /**
     * Selects the first tab of the given type and idles so the pager creates its fragment, then
     * returns that fragment. first throws if the deck has no such tab, and the final !! fails if
     * the pager has not created the fragment.
     */
    private fun tab(activity: FennoRia, type: PaneType): androidx.fragment.app.Fragment {
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == type }
        activity.viewModel.setCurrentTab(position)
        ShadowLooper.idleMainLooper()
        return activity.mFragmentPagerAdapter!!.getFragment(position)!!
    }

    private fun TwTimelineFragment.texts() = viewModel.mStatusList.mapNotNull { (it as? StatusListData)?.status?.text }

    /** The screen the last tap of [from] started. */
    private fun startedScreen(from: FennoRia): FennoRia =
        Robolectric.buildActivity(FennoRia::class.java, shadowOf(from).nextStartedActivity).setup().get()

    /**
     * withRelationship false is for one's own profile, where no relationship is fetched. Waiting
     * for isCurrentJobRunning to be false keeps tests from acting while a load is still going.
     */
    private fun loadedProfile(activity: FennoRia, withRelationship: Boolean = true): TwProfileFragment {
        val profile = tab(activity, PaneType.TW_PROFILE) as TwProfileFragment
        waitUntil {
            profile.user != null && (!withRelationship || profile.viewModel.relationship.value != null) &&
                !profile.pagerFragmentViewModel.isCurrentJobRunning()
        }
        return profile
    }

    /** alice taps "@bob" at the top of the menu of bob's tweet in her home tab. */
    private fun openBobsProfile(): Pair<FennoRia, TwProfileFragment> {
        // Posted before the main screen starts, so the home tab's first load already includes the
        // tweet.
        twitter(bob).updateStatus("hello from bob")
        val home = tab(startMainScreen(), PaneType.TW_HOME_TIMELINE) as TwTimelineFragment
        waitUntil { home.texts().isNotEmpty() }
        val recyclerView = home.mRecyclerViewPresenter.mRecyclerView
        val position = home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.text == "hello from bob" }
        recyclerView.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        // The view holder exists only after scrollToPosition and an idle have laid the row out.
        // virtual_row is looked up by name in the app's own package.
        val row = recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
        row.findViewById<View>(row.resources.getIdentifier("virtual_row", "id", row.context.packageName))!!.performClick()
        ShadowLooper.idleMainLooper()
        // The title view's id comes from the core module's R. The tap starts another activity
        // rather than switching tabs, and startedScreen builds it from that intent.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(com.fennoria.core.R.id.title)!!.performClick()
        val activity = startedScreen(home.requireActivity() as FennoRia)
        return activity to loadedProfile(activity)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Builds each item view from the dialog's adapter and reads its text1, instead of relying on
     * the ListView's laid-out children.
     */
    private fun menuLabels(): List<String> {
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        return (0 until listView.adapter.count).map {
            listView.adapter.getView(it, null, listView).findViewById<TextView>(android.R.id.text1)!!.text.toString()
        }
    }

    private fun pickMenu(label: String) {
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        // Clicks the text1 view of a freshly built item view, matched by the position of its label
        // in menuLabels.
        listView.adapter.getView(menuLabels().indexOf(label), null, listView).findViewById<TextView>(android.R.id.text1)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The profile's other menu ("..." button), then the item. */
    private fun pickFromOtherMenu(profile: TwProfileFragment, label: String) {
        profile.requireView().findViewById<View>(R.id.another_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        pickMenu(label)
    }

    private fun confirm() {
        // The confirmation can appear only after queued work has run, so the test polls for it
        // before pressing the positive button.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun tappingAUserOpensHisProfileHeader() {
        twitter(bob).updateProfile("Bob", "https://bob.example", "Osaka", "coffee and code")
        // Gives bob a banner so the background image view has a URL to open in the viewer.
        twitter(bob).updateProfileBanner(pngBanner())
        val (activity, profile) = openBobsProfile()

        val view = profile.requireView()
        assertEquals("Bob", view.text(R.id.name_text))
        assertEquals("@bob", view.text(R.id.screen_name_text))
        assertEquals("coffee and code", view.text(R.id.description_text))
        assertEquals("Osaka", view.text(R.id.location_text))
        assertEquals("https://bob.example", view.text(R.id.url_text))
        // one tweet; alice follows him and he follows alice
        assertEquals(listOf("1", "1", "1", "0"), listOf(R.id.tweet_count_text, R.id.following_count_text, R.id.follower_count_text, R.id.favorite_count_text).map { view.text(it) })
        // Following is the button's text while alice follows bob. followed_text being visible
        // shows that bob follows alice.
        assertEquals("Following", view.text(R.id.follow_button))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.followed_text)!!.visibility)

        // the icon and the banner open the image viewer on their full-size URLs
        view.findViewById<View>(R.id.usericon_image_view)!!.performClick()
        // PARAM_JSON must contain the 400x400 icon URL, and below it the 1500x500 banner URL.
        // viewerParam unescapes the slashes so the URLs match as written.
        assertTrue(viewerParam(activity).contains(profile.user!!.get400x400ProfileImageURLHttps()))
        view.findViewById<View>(R.id.background_image_view)!!.performClick()
        assertTrue(viewerParam(activity).contains(profile.user!!.profileBanner1500x500URL))
    }

    @Test
    fun tappingTheFollowingRowOpensHisFollowingList() {
        val (activity, profile) = openBobsProfile()
        profile.requireView().findViewById<View>(R.id.following_count_linear_layout)!!.performClick()
        // The following count row starts a deck whose FENNORIA_TYPE extra is TW_FOLLOW. The -1 is
        // only the default used when the extra is missing.
        assertEquals(DeckType.TW_FOLLOW.rawValue, shadowOf(activity).nextStartedActivity!!.getIntExtra("FENNORIA_TYPE", -1))
    }

    /** The image viewer's parameters (JSON, slashes unescaped) in the intent the last tap started. */
    private fun viewerParam(activity: FennoRia) = shadowOf(activity).nextStartedActivity.getStringExtra("PARAM_JSON")!!.replace("\\/", "/")

    /**
     * Banner bytes for updateProfileBanner, decoded with flags 0, which is Base64.DEFAULT.
     */
    private fun pngBanner() = java.io.ByteArrayInputStream(
        android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
    )

    @Test
    fun aLongPressOnTheBannerSwitchesToTheShortBanner() {
        twitter(bob).updateProfileBanner(pngBanner())
        val (activity, profile) = openBobsProfile()
        val banner = profile.requireView().findViewById<View>(R.id.background_image_view)!!
        // showLongBanner is a shared config value, so finally sets it back to true even when an
        // assert fails.
        try {
            banner.performLongClick()
            // The long press turns the long banner off at once. The idle lets the view take that
            // change before the tap, which then opens the iPad retina banner URL.
            assertEquals(false, com.fennoria.shared_core.TPConfig.showLongBanner.value)
            ShadowLooper.idleMainLooper()
            banner.performClick()
            assertTrue(viewerParam(activity).contains(profile.user!!.profileBannerIPadRetinaURL))
        } finally {
            com.fennoria.shared_core.TPConfig.showLongBanner.value = true
        }
    }

    @Test
    fun theTweetsTabBesideTheProfileListsHisTweets() {
        // alice's own tweet is also on the server, so the tab listing only bob's tweet shows it is
        // limited to his.
        twitter(alice).updateStatus("not bob's")
        val (activity, _) = openBobsProfile()
        val tweets = tab(activity, PaneType.TW_USER_TWEET) as TwTimelineFragment
        waitUntil { tweets.texts().isNotEmpty() }
        assertEquals(listOf("hello from bob"), tweets.texts())
    }

    @Test
    fun followButtonUnfollowsThenFollowsAgain() {
        val (_, profile) = openBobsProfile()
        val followButton = profile.requireView().findViewById<TextView>(R.id.follow_button)!!

        // Each press first asks for confirmation. The dialog's title names the action the current
        // relationship leads to.
        followButton.performClick()
        assertEquals("Unfollow", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        confirm()
        // Waits for the relationship to reload, then checks the server itself through
        // showFriendship(1001, 1002).
        waitUntil { profile.viewModel.relationship.value?.isSourceFollowingTarget == false }
        assertEquals(false, twitter(alice).showFriendship(1001, 1002).isSourceFollowingTarget)
        // The button text follows the new state without the screen being rebuilt.
        assertEquals("Follow", followButton.text.toString())

        followButton.performClick()
        assertEquals("Follow", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        confirm()
        waitUntil { profile.viewModel.relationship.value?.isSourceFollowingTarget == true }
        assertEquals(true, twitter(alice).showFriendship(1001, 1002).isSourceFollowingTarget)
    }

    @Test
    fun muteAndBlockFromTheProfileMenu() {
        val (_, profile) = openBobsProfile()

        pickFromOtherMenu(profile, "Mute")
        confirm()
        // Asserted right after confirm without waiting, so the user mute for @bob is in MuteConfig
        // by then.
        assertTrue(MuteConfig.any(MuteType.User, "@bob"))

        pickFromOtherMenu(profile, "Block or report")
        pickMenu("Block")
        confirm()
        // The server's block list must hold only bob's id.
        waitUntil { twitter(alice).blocksIDs.iDs.toList() == listOf(1002L) }
        // the reload after the block shows the block mark
        waitUntil { profile.requireView().findViewById<View>(R.id.blocking_icon)!!.visibility == View.VISIBLE }
    }

    @Test
    fun reportAsSpamFromTheProfileMenu() {
        val (_, profile) = openBobsProfile()
        pickFromOtherMenu(profile, "Block or report")
        pickMenu("Spam")
        confirm()
        // the report blocks him too
        waitUntil { twitter(alice).blocksIDs.iDs.toList() == listOf(1002L) }
    }

    @Test
    fun theRelationshipIsKeptInTheAccountCacheAndReadBackWithoutTheServer() {
        val (activity, profile) = openBobsProfile()
        // The cache file name is built from both screen names.
        assertEquals("relationship_alice_bob.json", profile.relationshipCacheFilename)
        // The stored JSON records alice as following bob.
        assertTrue(profile.accountCacheFileDataStore.loadAsString(profile.relationshipCacheFilename)!!.contains("\"following\":true"))

        // the same deck again with the server gone: profile and relationship come from the cache
        server.stop()
        // activity.intent rebuilds the same user deck in a new activity, which has only the cache
        // to load from.
        val again = loadedProfile(Robolectric.buildActivity(FennoRia::class.java, activity.intent).setup().get())
        assertEquals(true, again.viewModel.relationship.value!!.isSourceFollowingTarget)
        assertEquals("Following", again.requireView().text(R.id.follow_button))
    }

    @Test
    fun ownProfileTabHidesFollowAndOffersEdit() {
        // The main screen's own profile tab shows alice herself, so no relationship is waited for.
        val profile = loadedProfile(startMainScreen(), withRelationship = false)
        val view = profile.requireView()
        assertEquals("@alice", view.text(R.id.screen_name_text))
        assertEquals(true, profile.viewModel.isMe.value)
        // no relationship to oneself is asked for
        assertNull(profile.viewModel.relationship.value)
        // Of these four, only the edit button is visible, in the order follow, edit, mention, DM.
        assertEquals(
            listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.follow_button, R.id.profile_edit_button, R.id.send_mention_button, R.id.send_dm_button)
                .map { view.findViewById<View>(it)!!.visibility },
        )
    }

    @Test
    fun aUserTheServerDoesNotKnowLeavesTheProfileEmptyWithAnError() {
        val home = startMainScreen()
        // Opens a user deck for a screen name the server does not know. The failure shows as
        // either a toast or a dialog, so either one ends the wait.
        LaunchTwMainActivityPresenter(home, alice.accountId).showUserTimeline(false, ScreenName("nobody"))
        val profile = tab(startedScreen(home), PaneType.TW_PROFILE) as TwProfileFragment
        waitUntil { ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null }
        assertNull(profile.user)
        val view = profile.requireView()
        // With no user loaded, the name stays INVISIBLE and the other menu button is GONE.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.name_text)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.another_button)!!.visibility)
    }
}
