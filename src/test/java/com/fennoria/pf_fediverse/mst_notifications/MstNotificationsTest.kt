/*
 * Robolectric tests that start the FennoRia main activity against a local FediverseServer,
 * register alice as the current account and drive the Mastodon notifications tab and the message
 * thread list through their view models. setUp must run first, because api needs host and the tab
 * needs alice saved as the current account. Every activity started through startMain is recorded
 * in controllers, and tearDown destroys them all before it stops the server. Each result comes
 * from server requests on other threads, so tests call waitUntil, which advances the main looper
 * until a condition holds, before they assert.
 */
package com.fennoria.pf_fediverse.mst_notifications

import android.content.Intent
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.db_api.listdata.MstConversationListData
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_fediverse.mst_notifications.message.MstMessageThreadListFragment
import fediverse.server.FediverseServer
import mastodon4j.api.entity.Notification
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The Mastodon notifications tab of the main screen (the FragmentProvider's MstNotificationsFragment
 * in alice's default deck) and the direct-message thread list, on the fediverse stand-in whose seed
 * gives alice a follow (bob, dave), bob's reply, bob's favourite, dave's boost and bob's reaction.
 */
@RunWith(RobolectricTestRunner::class)
class MstNotificationsTest {

    private lateinit var host: String
    private lateinit var alice: TPAccount
    /**
     * startMain adds every activity controller here so that tearDown can take each one through
     * pause, stop and destroy.
     */
    private val controllers = mutableListOf<ActivityController<FennoRia>>()

    @Before
    fun setUp() {
        // Each test starts from empty databases, so rows saved by an earlier test cannot appear in
        // the tab, which matters most for the restart test.
        com.fennoria.db_impl.openFreshDatabases()
        host = FediverseServer.start(0).removePrefix("http://")
        // alice's id is read from the server's own verify_credentials answer for token-alice, so
        // the local account matches the server's data, and copy attaches that token for the app's
        // requests.
        alice = TPAccount.of(JSONObject(api("GET", "accounts/verify_credentials")).getString("id"), "alice", host, ServiceType.Mastodon)
            .copy(token = "token-alice")
        // Both the repository entry and the saved current account must exist before startMain,
        // because the main screen builds its deck for the current account.
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        // Only the activities still listed are destroyed; the restart test clears the list after
        // destroying its own.
        controllers.forEach { it.pause().stop().destroy() }
        FediverseServer.stop()
    }

    /**
     * Sends one request as the token's user, with the body as JSON when one is given. It returns
     * the whole response text, and HttpURLConnection throws on an error status when inputStream is
     * read, so a failed call fails the test.
     */
    private fun api(method: String, path: String, body: String? = null, token: String = "token-alice"): String {
        val connection = URL("http://$host/api/v1/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    /**
     * The value is stored as a string, and commit writes it at once, so it must be set before the
     * tab's first load to limit that page; for example, 3 gives three notifications and a pager
     * row.
     */
    private fun setPageSize(count: Int) {
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
            .edit().putString("TweetGetCount", count.toString()).commit()
    }

    private fun startMain(intent: Intent? = null): FennoRia {
        // setup takes the activity through create, start and resume, so its deck and pager exist
        // when this returns.
        val controller = Robolectric.buildActivity(FennoRia::class.java, intent).setup()
        controllers += controller
        return controller.get()
    }

    /**
     * Tries up to 200 rounds. Each round advances the main looper by 50 ms, checks the condition
     * and sleeps 30 ms so background requests can finish, and the test fails with "timed out" if
     * the condition never holds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(30)
        }
        throw AssertionError("timed out")
    }

    /** The deck's tab of this type, shown in the main screen's pager. */
    private fun showTab(activity: FennoRia, type: PaneType): MstNotificationsFragment {
        // Writing a deck index into sideMenuClicked makes the main screen switch to that tab;
        // indexOfFirst gives -1 when the deck has no pane of this type.
        activity.viewModel.sideMenuClicked.value = activity.viewModel.deck.value.indexOfFirst { it.type == type }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // first throws if the pager has not attached a notifications fragment of this pane type
        // after the looper idles.
        return activity.supportFragmentManager.fragments.filterIsInstance<MstNotificationsFragment>().first { it.paneType == type }
    }

    /**
     * mapNotNull drops rows that are not notifications, such as the pager row.
     */
    private val MstNotificationsFragment.notifications: List<Notification>
        get() = viewModel.uiState.value.items.mapNotNull { (it as? MstNotificationListData)?.notification }

    /** The notifications tab once its first load is shown. */
    private fun loadedTab(activity: FennoRia = startMain()): MstNotificationsFragment {
        val tab = showTab(activity, PaneType.MST_NOTIFICATIONS)
        // The test also waits for the running job to end, so the list no longer changes when the
        // test reads it and acts on it.
        waitUntil { tab.notifications.isNotEmpty() && !tab.pagerFragmentViewModel.isCurrentJobRunning() }
        return tab
    }

    private fun menuTexts(): List<String> {
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        // Builds each row view from the latest dialog's adapter and reads its text1; rows without
        // that view are skipped.
        return (0 until listView.adapter.count).mapNotNull {
            listView.adapter.getView(it, null, listView).findViewById<TextView>(android.R.id.text1)?.text?.toString()
        }
    }

    private fun dialogTitle(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun tabListsMentionsFavouritesBoostsAndFollows() {
        val tab = loadedTab()

        // A set is compared, so the order and any repeated kinds do not matter.
        val kinds = tab.notifications.map { it.type }.toSet()
        assertTrue(kinds.containsAll(listOf(Notification.Type.Mention, Notification.Type.Favourite, Notification.Type.Reblog, Notification.Type.Follow)))
        // The regex removes HTML tags from the status content before the plain text is compared.
        assertEquals("@alice welcome!", tab.notifications.first { it.type == Notification.Type.Mention }.status?.content?.replace(Regex("<[^>]*>"), ""))
        assertEquals("dave@remote.example", tab.notifications.first { it.type == Notification.Type.Reblog }.account?.acct)
        assertEquals(setOf("bob", "dave@remote.example"), tab.notifications.filter { it.type == Notification.Type.Follow }.map { it.account?.acct }.toSet())
    }

    @Test
    fun pagerRowLoadsTheOlderPage() {
        // With three per page the first load holds exactly three notifications, followed by a
        // pager row.
        setPageSize(3)
        val tab = loadedTab()
        val firstPage = tab.notifications.map { it.id }
        assertEquals(3, firstPage.size)
        // The cast fails unless the last row is the pager row.
        val pager = tab.viewModel.uiState.value.items.last() as MstPagerListData

        tab.viewModel.listener.onClickPager(pager)
        waitUntil { tab.notifications.size > 3 && !tab.pagerFragmentViewModel.isCurrentJobRunning() }

        val ids = tab.notifications.map { it.id }
        assertEquals(firstPage, ids.take(3))
        // the older ones follow, newest first
        assertEquals(ids.sortedByDescending { it.toLong() }, ids)
    }

    @Test
    fun tappingABoostNotificationOpensItsMenu() {
        val tab = loadedTab()
        tab.viewModel.listener.onClick(tab.notifications.first { it.type == Notification.Type.Reblog })
        ShadowLooper.idleMainLooper()

        // The dialog's title is the boosting account's acct with "@" in front.
        assertEquals("@dave@remote.example", dialogTitle())
        val texts = menuTexts()
        // searching around the boosted toot first, then dave's user menu
        assertTrue(texts.first(), texts.first().contains("around this one"))
        assertTrue(texts.size > 3)
    }

    @Test
    fun directMessageThreadListListsTheConversations() {
        // bob sends a direct status to alice before the main screen starts, so the conversation
        // exists when the thread list first loads.
        api("POST", "statuses", """{"status":"@alice a secret","visibility":"direct"}""", token = "token-bob")
        val main = startMain()
        LaunchMstMainActivityPresenter(main, alice.accountIdWIN).showMessageThreadList()
        // The presenter only asks to start an activity; nextStartedActivity takes its intent, and
        // startMain then runs it so that tearDown also destroys it.
        val intent = shadowOf(main).nextStartedActivity

        // single fails unless exactly one thread list fragment exists.
        val threads = startMain(intent).supportFragmentManager.fragments.filterIsInstance<MstMessageThreadListFragment>().single()
        // A lambda, so each call reads the view model's list again while waitUntil polls.
        val conversations = { threads.viewModel.mStatusList.mapNotNull { (it as? MstConversationListData)?.conversation } }
        waitUntil { conversations().isNotEmpty() }

        val conversation = conversations().single()
        assertEquals(listOf("bob"), conversation.accounts.map { it.acct })
        assertTrue(conversation.lastStatus!!.content.contains("a secret"))
    }

    // Rules

    @Test
    fun replyTabListsOnlyMentions() {
        val main = startMain()
        // showReply starts a new main activity whose deck holds a MST_REPLY pane, and that pane is
        // found by its type.
        LaunchMstMainActivityPresenter(main, alice.accountIdWIN).showReply()
        val tab = startMain(shadowOf(main).nextStartedActivity).supportFragmentManager.fragments
            .filterIsInstance<MstNotificationsFragment>().single { it.paneType == PaneType.MST_REPLY }
        waitUntil { tab.notifications.isNotEmpty() && !tab.pagerFragmentViewModel.isCurrentJobRunning() }

        // The reply pane must hold Mention notifications and nothing else.
        assertEquals(setOf(Notification.Type.Mention), tab.notifications.map { it.type }.toSet())
    }

    @Test
    fun favouriteOpensTheUserMenuAndALongPressTheNotificationMenu() {
        val tab = loadedTab()
        val favourite = tab.notifications.first { it.type == Notification.Type.Favourite }

        tab.viewModel.listener.onClick(favourite)
        ShadowLooper.idleMainLooper()
        // A favourite's tap shows bob's user menu, titled with his acct, instead of a menu for the
        // favourited toot.
        assertEquals("@bob", dialogTitle())
        assertTrue(menuTexts().none { it.contains("Search around") })

        tab.viewModel.listener.onLongClick(favourite)
        ShadowLooper.idleMainLooper()
        // A long press on the favourite gives a menu of exactly two rows.
        assertEquals(2, menuTexts().size)
    }

    @Test
    fun aMentionOpensTheTootMenus() {
        val tab = loadedTab()
        val mention = tab.notifications.first { it.type == Notification.Type.Mention }

        tab.viewModel.listener.onClick(mention)
        // the toot menu is built in a coroutine (the relation to bob is looked up)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val tapMenu = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(menuTexts().size > 3)

        tab.viewModel.listener.onLongClick(mention)
        ShadowLooper.idleMainLooper()
        // The identity check proves that the long press opened a new dialog rather than leaving
        // the tap menu as the latest one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== tapMenu)
        assertEquals("@bob", dialogTitle())
    }

    @Test
    fun mutedUsersNotificationsAreNotDrawn() {
        val tab = loadedTab()
        val notifications = tab.notifications
        val dave = notifications.first { it.type == Notification.Type.Reblog }.account!!
        // The mute key is dave's screen name as seen from alice's instance, the same form the mute
        // check compares against.
        val daveWIN = dave.toScreenNameWIN(alice.accountIdWIN.instanceName).toString()
        MuteConfig.addUser(daveWIN)
        // The finally block removes the mute again, so the mute list does not carry into later
        // tests.
        try {
            // his boost of alice's toot and his follow
            val muted = notifications.filter { tab.viewModel.isMuteNotification(it, 0) }
            // filter keeps the tab's order, so the boost comes before dave's follow.
            assertEquals(listOf(Notification.Type.Reblog, Notification.Type.Follow), muted.map { it.type })
            assertEquals(setOf("dave@remote.example"), muted.map { it.account?.acct }.toSet())
            // With muting disabled for now, none of the notifications count as muted any more,
            // dave's included.
            tab.viewModel.muteDisabledTemporarily = true
            assertTrue(notifications.none { tab.viewModel.isMuteNotification(it, 0) })
        } finally {
            MuteConfig.removeUser(daveWIN)
        }
    }

    @Test
    fun restartedTabShowsTheSavedNotificationsWithoutTheServer() {
        val before = loadedTab().notifications.map { it.id }
        // Destroying and clearing the controllers here keeps tearDown from taking these activities
        // through their lifecycle a second time.
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
        FediverseServer.stop()
        // a new process: only the database holds them
        FediverseDBCache.sMstNotificationCache.evictAll()

        // The new activity has no server to reach, so whatever it shows must come from storage.
        val tab = showTab(startMain(), PaneType.MST_NOTIFICATIONS)
        waitUntil { tab.notifications.isNotEmpty() }
        assertEquals(before, tab.notifications.map { it.id })
    }
}
