package com.fennoria.pf_tw

import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import twitter4j.Status
import twitter4j.StatusUpdate
import java.util.concurrent.TimeUnit

/**
 * The quoted tweets tab of a tweet's conversation deck (TW_QUOTED_TWEETS_OF_TWEET), loaded from the
 * Twitter stand-in for alice.
 */
@RunWith(RobolectricTestRunner::class)
class TwQuotedTweetsTest {

    private val server = TwitterServer()

    private fun account(id: Long, name: String) = TPAccount(
        ServiceType.Twitter, AccountId(id.toString()), ScreenName(name).withTwitterInstance,
        "$id-$name", "$name-secret", GlobalContext.get().get<FlavorConstants>().twitterConsumerKey, "$name-bearer", "$name-refresh", "", Long.MAX_VALUE,
        null, null, null,
    )

    private val alice by lazy { account(1001, "alice") }

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", server.start(0))
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        server.stop()
        System.clearProperty("twitter4j.http.localServer")
    }

    private fun twitter(id: Long, name: String) = TwitterInstanceProviderImpl().getTwitterInstance(account(id, name))

    private fun quote(id: Long, name: String, quoted: Status, text: String) =
        twitter(id, name).updateStatus(StatusUpdate(text).attachmentUrl("https://twitter.com/alice/status/${quoted.id}"))

    private fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun quotedTweetsOfATweetListTheTweetsQuotingIt() {
        val original = twitter(1001, "alice").updateStatus("quote me")
        quote(1002, "bob", original, "bob's take")
        quote(1003, "carol", original, "carol's take")
        twitter(1002, "bob").updateStatus("not a quote")

        // the intent ShowConversationUseCase sends for a quoted tweet when the edition shows the quoted tab
        val intent = GlobalContext.get().get<ActivityProvider>()
            .createMainActivityIntentForTwitter(ApplicationProvider.getApplicationContext(), DeckType.TW_CONVERSATION, alice.accountId)
            .putExtra("TARGET_DATA", original.id.toString())
            .putExtra("SHOW_QUOTED_TWEETS_TAB", true)
            .putExtra("SHOW_QUOTED_TWEETS_TAB_FIRST", true)
        val activity = Robolectric.buildActivity(FennoRia::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // the deck opens on its quoted tweets tab
        val position = activity.viewModel.currentTab
        assertEquals(PaneType.TW_QUOTED_TWEETS_OF_TWEET, activity.viewModel.paneInfo(position).type)
        val quotes = activity.mFragmentPagerAdapter!!.getFragment(position) as TwTimelineFragment
        val texts = { quotes.viewModel.mStatusList.mapNotNull { (it as? StatusListData)?.status?.text } }
        waitUntil { texts().isNotEmpty() }
        assertEquals(listOf("carol's take", "bob's take"), texts())
    }
}
