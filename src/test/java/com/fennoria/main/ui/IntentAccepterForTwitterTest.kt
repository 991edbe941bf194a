/*
 * Opens twitter.com and x.com links as another app's VIEW intent would, under Robolectric against
 * a local TwitterServer with a signed-in account. open() resolves each link through the package
 * manager to the activity the manifest names, runs it, checks that it finishes at once and returns
 * the intent it started. texts() then runs FennoRia on that intent, selects the tab of the
 * expected pane type and waits for its tweets. setUp signs the account in before each test and
 * tearDown signs it out afterwards.
 */
package com.fennoria.main.ui

import com.fennoria.pf_tw.signInOnTwitterStandIn
import com.fennoria.pf_tw.signOutOfTwitterStandIn
import com.fennoria.pf_tw.twitterStandInAccount
import com.fennoria.pf_tw.waitUntil
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.classic_browser.ClassicBrowserActivity
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.publish_tw.AppResources
import com.fennoria.publish_tw.TweetComposeActivity
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * twitter.com / x.com links opened from another app, as the manifest routes them, for alice of the
 * Twitter stand-in (set up as in TwHomeTabTest).
 */
@RunWith(RobolectricTestRunner::class)
class IntentAccepterForTwitterTest {

    /**
     * The sign-in and sign-out helpers are given this instance's server.
     */
    private val server = TwitterServer()

    private fun account(id: Long, name: String) = twitterStandInAccount(id, name)

    private val alice by lazy { account(1001, "alice") }

    @Before
    fun setUp() {
        signInOnTwitterStandIn(server, alice)
    }

    @After
    fun tearDown() {
        signOutOfTwitterStandIn(server, alice)
    }

    /** Opens the link as another app would (the activity the manifest resolves it to); the intent that one started. */
    private fun open(url: String): Intent {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Resolved with no flags; !! fails the test if no activity handles the link.
        val resolved = ApplicationProvider.getApplicationContext<android.content.Context>().packageManager.resolveActivity(view, 0)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(resolved.activityInfo.name) as Class<Activity>, view).setup().get()
        // The activity that takes the link must finish itself after forwarding it.
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    /** The tab of that type on the main screen the intent starts, once it shows tweets. */
    private fun texts(intent: Intent, type: PaneType): List<String> {
        val activity = Robolectric.buildActivity(FennoRia::class.java, intent).setup().get()
        // first() fails if the started screen has no tab of that type.
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == type }
        activity.viewModel.setCurrentTab(position)
        // Runs the posted work, so the pager has created the selected tab's fragment before it is
        // fetched.
        ShadowLooper.idleMainLooper()
        val tab = activity.mFragmentPagerAdapter!!.getFragment(position) as TwTimelineFragment
        // Only status rows give text; other list entries are skipped.
        val texts = { tab.viewModel.mStatusList.mapNotNull { (it as? StatusListData)?.status?.text } }
        // The timeline fills from the server in the background.
        waitUntil { texts().isNotEmpty() }
        return texts()
    }

    @Test
    fun tweetUserSearchAndComposeLinksOpenTheAppsScreens() {
        // Posts as other accounts, so the links below point at real tweets and users.
        val bobsTweet = TwitterInstanceProviderImpl().getTwitterInstance(account(1002, "bob")).updateStatus("bob's link")
        TwitterInstanceProviderImpl().getTwitterInstance(account(1003, "carol")).updateStatus("carol's word")

        assertEquals(listOf("bob's link"), texts(open("https://twitter.com/bob/status/${bobsTweet.id}"), PaneType.TW_CONVERSATION))
        assertEquals(listOf("carol's word"), texts(open("https://x.com/carol"), PaneType.TW_USER_TWEET))

        // A search for word finds only the tweet that contains it.
        assertEquals(listOf("carol's word"), texts(open("https://twitter.com/search?q=word"), PaneType.TW_SEARCH))

        // The compose link's percent-encoded text must arrive decoded in the body field.
        val compose = Robolectric.buildActivity(TweetComposeActivity::class.java, open("https://twitter.com/intent/tweet?text=hello%20there"))
            .setup().get()
        assertEquals("hello there", compose.findViewById<EditText>(AppResources.id.body_edit)!!.text.toString())
    }

    @Test
    fun aLinkTheDispatcherCannotReadGoesToTheBrowser() {
        // A path with no matching screen goes to the in-app browser, which gets the full URL as
        // LOCATION.
        val browser = open("https://twitter.com/about")
        assertEquals(ClassicBrowserActivity::class.java.name, browser.component!!.className)
        assertEquals("https://twitter.com/about", browser.getStringExtra("LOCATION"))
    }
}
