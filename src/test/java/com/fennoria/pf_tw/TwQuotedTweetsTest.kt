package com.fennoria.pf_tw

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.core.AppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import twitter4j.Status
import twitter4j.StatusUpdate

/**
 * The quoted tweets tab of a tweet's conversation deck (TW_QUOTED_TWEETS_OF_TWEET), loaded from the
 * Twitter stand-in for alice.
 */
@RunWith(RobolectricTestRunner::class)
class TwQuotedTweetsTest {

    private val server = TwitterServer()

    private fun account(id: Long, name: String) = twitterStandInAccount(id, name, "")

    private val alice by lazy { account(1001, "alice") }

    @Before
    fun setUp() {
        // the stand-in numbers its tweets from the start again in each test
        AppCache.clearAllCache()
        signInOnTwitterStandIn(server, alice)
    }

    @After
    fun tearDown() {
        signOutOfTwitterStandIn(server, alice)
    }

    private fun twitter(id: Long, name: String) = TwitterInstanceProviderImpl().getTwitterInstance(account(id, name))

    private fun quote(id: Long, name: String, quoted: Status, text: String) =
        twitter(id, name).updateStatus(StatusUpdate(text).attachmentUrl("https://twitter.com/alice/status/${quoted.id}"))

    private fun menuDialog() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()

    /** Taps the row of the tweet until its menu opens (the list may still be taking the retweet in). */
    private fun tapRowOf(home: TwTimelineFragment, text: String) {
        val before = menuDialog()
        waitUntil {
            val position = home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.text == text }
            val recyclerView = home.mRecyclerViewPresenter.mRecyclerView
            recyclerView.scrollToPosition(position)
            ShadowLooper.idleMainLooper()
            recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.let { row ->
                row.findViewById<View>(row.resources.getIdentifier("virtual_row", "id", row.context.packageName))!!.performClick()
                ShadowLooper.idleMainLooper()
            }
            menuDialog().let { it != null && it !== before && it.isShowing }
        }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * bob's tweet quoted by carol and bob; alice retweets it from the tweet menu (the app then
     * fetches the tweet's counts: its quotes) and opens its conversation with the menu's shortcut
     * button (as set in the menu's button settings). Gives the intent the menu started.
     */
    private fun openConversationFromTheTweetMenu(subscribed: Boolean): Pair<android.content.Intent, Status> {
        val original = twitter(1002, "bob").updateStatus("quote me")
        quote(1002, "bob", original, "bob's take")
        quote(1003, "carol", original, "carol's take")
        twitter(1002, "bob").updateStatus("not a quote")
        // retweets are made here, not through the official app
        android.preference.PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
            .edit().putBoolean("UseOfficialAppForTweetOperation", false).commit()
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        if (subscribed) {
            // the billing stand-in answers unpaid: the test alone marks this activity's monthly pack as bought
            activity.billingDelegate.javaClass.getDeclaredField("subscribedMonthlyPack")
                .apply { isAccessible = true }.setBoolean(activity.billingDelegate, true)
        }
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == PaneType.TW_HOME_TIMELINE }
        activity.viewModel.setCurrentTab(position)
        ShadowLooper.idleMainLooper()
        val home = activity.mFragmentPagerAdapter!!.getFragment(position) as TwTimelineFragment
        waitUntil { home.viewModel.mStatusList.any { (it as? StatusListData)?.status?.text == "quote me" } }

        tapRowOf(home, "quote me")
        val rt = menuDialog().listView.let { lv -> (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv) } }
            .first { it.findViewById<TextView>(android.R.id.text1)?.text?.toString() == "Retweet" }
        rt.findViewById<TextView>(android.R.id.text1)!!.performClick()
        ShadowLooper.idleMainLooper()
        menuDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { (AppCache.sTweetComplementaryDataCache.get(original.id)?.quoteCount ?: 0) >= 1 }

        val buttons = TPConfig.tapMenuButtonConfigForTwitter.functions
        buttons[0] = TapMenuShortcutButtonAction.CONVERSATION
        try {
            tapRowOf(home, "quote me")
            views(menuDialog().window!!.decorView)
                .first { it is ImageButton && it.isShown && it.contentDescription == "Show conversation" }
                .performClick()
            ShadowLooper.idleMainLooper()
        } finally {
            buttons[0] = TapMenuShortcutButtonAction.NONE
        }
        val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        assertEquals(original.id.toString(), started.getStringExtra("TARGET_DATA"))
        return started to original
    }

    @Test
    fun quotedTweetsOfATweetListTheTweetsQuotingIt() {
        val (started, _) = openConversationFromTheTweetMenu(subscribed = true)
        // with the monthly pack the conversation deck gets the quoted tweets tab
        val activity = Robolectric.buildActivity(FennoRia::class.java, started).setup().get()
        ShadowLooper.idleMainLooper()
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == PaneType.TW_QUOTED_TWEETS_OF_TWEET }
        activity.viewModel.setCurrentTab(position)
        ShadowLooper.idleMainLooper()
        val quotes = activity.mFragmentPagerAdapter!!.getFragment(position) as TwTimelineFragment
        val texts = { quotes.viewModel.mStatusList.mapNotNull { (it as? StatusListData)?.status?.text } }
        waitUntil { texts().isNotEmpty() }
        assertEquals(listOf("carol's take", "bob's take"), texts())
    }

    @Test
    fun withoutASubscriptionTheConversationOfAQuotedTweetOpensWithoutTheQuotedTweetsTab() {
        val (started, _) = openConversationFromTheTweetMenu(subscribed = false)
        // the free edition without the monthly pack gets the conversation alone
        assertEquals(false, started.hasExtra("SHOW_QUOTED_TWEETS_TAB"))
        val conversation = Robolectric.buildActivity(FennoRia::class.java, started).setup().get()
        assertEquals(listOf(PaneType.TW_CONVERSATION), (0 until conversation.viewModel.tabCount).map { conversation.viewModel.paneInfo(it).type })
    }
}
