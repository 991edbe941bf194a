/*
 * Drives TabEditActivity under Robolectric against a local fediverse server started in setUp.
 * setUp opens fresh databases, starts the server on a free port, and registers a Mastodon and a
 * Misskey account on that host. It makes the Mastodon account current, so the activity edits that
 * account's deck. Tabs are added through presenter dialogs that fetch from the server in the
 * background, and tapFirstRowOfNextDialog polls until the resulting list dialog appears. tearDown
 * clears the current account, deletes both accounts and stops the server.
 */
package com.fennoria.tab_edit

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.DeckFactory
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.tab_edit.presenter.AddMastodonListPresenter
import com.fennoria.tab_edit.presenter.AddMisskeyChannelPresenter
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The tab editor (the side menu's page-config button) against the fediverse stand-in: alice's
 * Mastodon deck gains her Mastodon list and her Misskey account's channel as tabs; a tab is
 * moved and one removed, and OK saves the deck where the main screen loads it.
 */
@RunWith(RobolectricTestRunner::class)
class TabEditActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var mstAlice: TPAccount
    private lateinit var mkyAlice: TPAccount
    /**
     * A getter, so Koin is asked each time the property is read.
     */
    private val accountProvider get() = KoinJavaComponent.get<AccountProvider>(AccountProvider::class.java)

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        mstAlice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        mkyAlice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        AccountRepositoryImpl(app).addNewAccount(mstAlice)
        AccountRepositoryImpl(app).addNewAccount(mkyAlice)
        // The current account decides which deck the activity loads.
        accountProvider.saveCurrentAccountToSharedPreferences(mstAlice)
    }

    @After
    fun tearDown() {
        accountProvider.removeCurrentAccount()
        AccountRepositoryImpl(app).deleteAccount(mstAlice.accountIdWIN)
        AccountRepositoryImpl(app).deleteAccount(mkyAlice.accountIdWIN)
        FediverseServer.stop()
    }

    /** Waits for the next dialog with a list and taps its first row. */
    private fun tapFirstRowOfNextDialog(previous: android.app.Dialog?) {
        // Waits up to 10 seconds for the newest dialog to differ from previous and to be an
        // AlertDialog with a list. The sleep lets background fetches progress, and idling the main
        // looper runs the posted work that shows the dialog. On timeout the cast below fails the
        // test.
        val until = System.currentTimeMillis() + 10_000
        while ((ShadowDialog.getLatestDialog() === previous || (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView == null) &&
            System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The row is built straight from the adapter. clickable searches it depth first for the
        // first view with a click listener, because the row itself may not hold it.
        val row = dialog.listView.adapter.getView(0, null, dialog.listView)
        fun clickable(v: View): View? = if (v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }
        // The !! fails the test when no view in the row has a listener.
        clickable(row)!!.performClick()
        // Runs the main-thread work the click posts, so the deck has changed before the next
        // assertion.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun addsListAndChannelTabsMovesRemovesAndSaves() {
        val activity = Robolectric.buildActivity(TabEditActivity::class.java).setup().get()
        // deck is the activity's live deck object. The presenters, movePane and removePane all
        // change it, so the assertions read their effects directly.
        val deck = activity.mDeck.value!!
        val defaultSize = deck.size
        assertEquals(DeckFactory.defaultPaneTypes(ServiceType.Mastodon).size, defaultSize)

        AddMastodonListPresenter(activity).showListSelectMenuForAccount(mstAlice.accountIdWIN)
        // The dialog passed in is the one shown before the presenter call, so the wait skips
        // anything already on screen.
        tapFirstRowOfNextDialog(ShadowDialog.getLatestDialog())
        assertEquals(PaneType.MST_LIST, deck.value.last().type)

        AddMisskeyChannelPresenter(activity).showChannelsSelectMenuForAccount(mkyAlice.accountIdWIN)
        tapFirstRowOfNextDialog(ShadowDialog.getLatestDialog())
        val channel = deck.value.last()
        assertEquals(PaneType.MKY_CHANNEL, channel.type)
        assertEquals("General", channel.param.channelName)
        assertEquals(mkyAlice.accountIdWIN, channel.accountIdWIN)

        // Moving the last pane (the channel) to 0 shifts the others right. Removing 1 then drops
        // the pane that was first before the move. That leaves the defaults plus the list and the
        // channel, minus one.
        activity.movePane(deck.size - 1, 0)
        activity.removePane(1)
        val expected = deck.value.map { it.type }
        assertEquals(defaultSize + 1, expected.size)
        assertEquals(PaneType.MKY_CHANNEL, expected[0])

        // OK saves and finishes with RESULT_OK. A new DeckFactory then loads the deck from
        // storage, so the check covers what was persisted and not the activity's memory.
        activity.findViewById<View>(R.id.ok_button)!!.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = DeckFactory(MyLogger("[test]")).load(mstAlice.accountIdWIN)
        assertEquals(expected, saved.value.map { it.type })
        assertEquals("General", saved.value[0].param.channelName)
    }

    /**
     * The row of the startup tab carries the "[S]" mark: the home tab of the default deck, then
     * the tab chosen with "set startup pane", which the saved deck keeps.
     */
    @Test
    fun marksTheStartupTab() {
        val activity = Robolectric.buildActivity(TabEditActivity::class.java).setup().get()
        // label creates a holder, binds it at a position and reads its text, so rows can be
        // checked without any layout pass.
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<TabEditAdapter.ViewHolder>
        fun label(position: Int): String {
            val holder = adapter.onCreateViewHolder(list, 0)
            adapter.onBindViewHolder(holder, position)
            return holder.binding.label.text.toString()
        }
        val panes = activity.mDeck.value!!.value
        val home = panes.indexOfFirst { it.type.isHomeTimeline }
        // The home tab is not first, so positions 0 and home are different rows and the mark can
        // be seen to move.
        assertTrue(home > 0)
        assertTrue(label(home).endsWith("[S]"))
        assertTrue(!label(0).endsWith("[S]"))

        // Choosing pane 0 as the startup pane takes the mark off the home tab, so only one row
        // carries it at a time.
        activity.setStartupPane(0)
        assertTrue(label(0).endsWith("[S]"))
        assertTrue(!label(home).endsWith("[S]"))
        // Saving directly stores startupPaneIndex 0, which the fresh load below reads back.
        activity.doSaveAndFinish(Activity.RESULT_OK)
        assertEquals(0, DeckFactory(MyLogger("[test]")).load(mstAlice.accountIdWIN).startupPaneIndex)
    }

    /** The main account's add-tab menu offers none of the tabs its default deck already shows. */
    @Test
    fun addTabMenuLeavesOutTheTabsTheDeckShows() {
        // The Misskey account is removed before the activity starts, so the menu is built with
        // only the Mastodon account registered.
        AccountRepositoryImpl(app).deleteAccount(mkyAlice.accountIdWIN)
        val activity = Robolectric.buildActivity(TabEditActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.fab)!!.performClick()
        // The FAB click posts the dialog, and idling the main looper shows it before it is read.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // only "add list tab" is left
        assertEquals(1, dialog.listView.adapter.count)
    }
}
