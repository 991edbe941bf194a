package com.fennoria.pf_legacy_timeline

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_fediverse.mky_timeline.usecase.ShareMkyNoteUseCase
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.TPConfig
import fediverse.server.FediverseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The Misskey home tab as the main screen shows it (FennoRia, its pager and the tab the
 * FragmentProvider makes) for alice of the fediverse stand-in, three notes a page: the first load,
 * the pager row's older page, pull-to-refresh, a note's menu and its actions, and the tab's rows
 * from the database after a restart.
 */
@RunWith(RobolectricTestRunner::class)
class MkyHomeTabTest {

    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        baseUrl = FediverseServer.start(0)
        val alice = TPAccount.of("2", "alice", baseUrl.removePrefix("http://"), ServiceType.Misskey).copy(token = "token-alice")
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
            // the pager row is tapped here (with a short list the auto pager would fire at once)
            .edit().putString("TweetGetCount", "3").putBoolean("UseAutoPager", false).commit()
    }

    @After
    fun tearDown() {
        FediverseServer.stop()
        // the main screen loaded the setting into this class-wide value
        TPConfig.useAutoPager.value = TPConfig.useAutoPager.defaultValue
    }

    /** Runs the main looper while the requests run on their own threads, until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** The main screen's home tab once its first notes are shown. */
    private fun startHomeTab(): LegacyTimelineFragment {
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == PaneType.MKY_HOME_TIMELINE }
        val tab = activity.mFragmentPagerAdapter!!.getFragment(position) as LegacyTimelineFragment
        waitUntil { tab.rows.any { it is MkyNoteListData } && !tab.pagerFragmentViewModel.isCurrentJobRunning() }
        return tab
    }

    private val LegacyTimelineFragment.rows: List<ListData> get() = viewModel.mStatusList.toList()

    /** The notes' texts (a renote's: the renoted note's). */
    private fun LegacyTimelineFragment.texts() = rows.mapNotNull { (it as? MkyNoteListData)?.note?.let { n -> n.text ?: n.renote?.text } }

    /** Taps the row as a person would: the row view the tab's adapter binds at that position. */
    private fun tapRow(tab: LegacyTimelineFragment, position: Int) {
        val recyclerView = tab.mRecyclerViewPresenter.mRecyclerView
        recyclerView.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        val row = recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
        row.findViewById<View>(row.resources.getIdentifier("virtual_row", "id", row.context.packageName))!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Taps bob's note "Which timeline do you read most?" and picks the item of its menu. */
    private fun pickFromBobsNoteMenu(tab: LegacyTimelineFragment, label: String) {
        // an action asked while the tab's job runs is refused (with a toast)
        waitUntil { !tab.pagerFragmentViewModel.isCurrentJobRunning() }
        tapRow(tab, tab.rows.indexOfFirst { it is MkyNoteListData && it.note?.text == "Which timeline do you read most?" })
        pickMenu(label)
    }

    private fun pickMenu(label: String) {
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        val index = (0 until listView.adapter.count).first { label == menuRowText(it).text.toString() }
        menuRowText(index).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun menuRowText(index: Int): TextView {
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        return listView.adapter.getView(index, null, listView).findViewById(android.R.id.text1)!!
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** A Misskey API call to the stand-in as the token's user; the JSON it answers. */
    private fun api(endpoint: String, body: String, token: String = "token-alice"): String {
        val connection = URL("$baseUrl/api/$endpoint").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"i":"$token",$body}""".toByteArray()) }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    private val LegacyTimelineFragment.bobsNoteId: String
        get() = rows.firstNotNullOf { (it as? MkyNoteListData)?.note?.takeIf { n -> n.text == "Which timeline do you read most?" }?.id }

    @Test
    fun homeTabShowsTheNewestNotesAndAPagerRowForOlderOnes() {
        val tab = startHomeTab()

        assertEquals(listOf("My first post here. #introduction #fediverse", "Channel chat starts here", "Which timeline do you read most?"), tab.texts())
        assertEquals(ListData.Type.MKY_PAGER, tab.rows.last { it.type != ListData.Type.DUMMY_SPACER }.type)
        assertTrue(tab.mRecyclerViewPresenter.mRecyclerView.childCount > 0)
    }

    @Test
    fun theTabKeepsItsPageAndRowsWhenThePagerIsToldTheTabsChanged() {
        val tab = startHomeTab()
        val activity = tab.requireActivity() as FennoRia
        val position = activity.binding.drawerLayoutArea.pager.currentItem
        val shown = tab.texts()

        // what a tab's title or settings change sends (each tab also sends it after making its rows' adapter)
        activity.viewModel.notifyPagerDataSetChanged.call()
        ShadowLooper.idleMainLooper()

        assertSame(tab, activity.mFragmentPagerAdapter!!.getFragment(position))
        assertEquals(shown, tab.texts())
    }

    @Test
    fun tappingThePagerRowLoadsTheOlderNotesBelow() {
        val tab = startHomeTab()

        tapRow(tab, tab.rows.indexOfFirst { it.type == ListData.Type.MKY_PAGER })
        waitUntil { tab.texts().size == 6 }

        assertEquals(listOf("@alice welcome!", "My first post here. #introduction #fediverse", "Hello everyone, this is Bob :blobcat: #introduction"), tab.texts().drop(3))
        assertEquals(ListData.Type.MKY_PAGER, tab.rows.last { it.type != ListData.Type.DUMMY_SPACER }.type)
    }

    @Test
    fun pullToRefreshPutsTheNewerNotesOnTop() {
        val tab = startHomeTab()
        api("notes/create", """"text":"Fresh from bob"""", token = "token-bob")

        // what the swipe-refresh layout calls
        tab.onRefresh()
        waitUntil { tab.texts().first() == "Fresh from bob" }

        assertEquals("My first post here. #introduction #fediverse", tab.texts()[1])
    }

    @Test
    fun aReloadRefusedWhileAJobRunsLeavesNoSpinner() {
        val tab = startHomeTab()
        tab.pagerFragmentViewModel.setCurrentJobRunning()

        // what the reload button calls
        tab.doReload()

        assertFalse(tab.mSwipeRefreshLayout!!.isRefreshing)
    }

    /** bob posts "News 1" to "News 4", each in its own millisecond, so their order by time is defined. */
    private fun postFourNews() = (1..4).forEach {
        api("notes/create", """"text":"News $it"""", token = "token-bob")
        Thread.sleep(2)
    }

    @Test
    fun aRefreshTakesTheNextPageUpFromTheNewestNoteShownAndTheNextRefreshTheRest() {
        val tab = startHomeTab()
        val shown = tab.texts()
        postFourNews()

        tab.onRefresh()
        waitUntil { tab.texts().first() == "News 3" && !tab.pagerFragmentViewModel.isCurrentJobRunning() }
        // the oldest three of the four, joined to what was shown (no gap between them)
        assertEquals(listOf("News 3", "News 2", "News 1") + shown, tab.texts())
        assertEquals(ListData.Type.MKY_NOTE, tab.rows[3].type)

        tab.onRefresh()
        waitUntil { tab.texts().first() == "News 4" }
        assertEquals("News 3", tab.texts()[1])
    }

    @Test
    fun loadingFromTheLatestLeavesAGapRowThatLoadsTheNotesBetween() {
        val tab = startHomeTab()
        val shown = tab.texts()
        postFourNews()

        // a long press on the reload button: the Misskey tab's choice of reloads
        tab.pagerFragmentViewModel.onLongClickBottomToolbarButton(BottomToolbarFunction.RELOAD, tab)
        ShadowLooper.idleMainLooper()
        pickMenu("Load from the latest")
        waitUntil { tab.texts().first() == "News 4" && !tab.pagerFragmentViewModel.isCurrentJobRunning() }

        // the newest page, a gap row, then what was shown
        assertEquals(listOf("News 4", "News 3", "News 2") + shown, tab.texts())
        assertEquals(ListData.Type.MKY_PAGER, tab.rows[3].type)

        tapRow(tab, 3)
        waitUntil { tab.texts().size == 7 }
        assertEquals(listOf("News 4", "News 3", "News 2", "News 1") + shown, tab.texts())
        assertEquals(listOf(ListData.Type.MKY_PAGER), tab.rows.filter { it.type == ListData.Type.MKY_PAGER }.map { it.type })
    }

    @Test
    fun noteMenuLikeFavouritesTheNote() {
        val tab = startHomeTab()

        pickFromBobsNoteMenu(tab, "Favorite")
        confirm()
        waitUntil { api("i/favorites", """"limit":10""").contains(tab.bobsNoteId) }
    }

    @Test
    fun noteMenuRepostRenotesTheNote() {
        val tab = startHomeTab()

        pickFromBobsNoteMenu(tab, "Renote")
        confirm()
        waitUntil { api("notes/renotes", """"noteId":"${tab.bobsNoteId}"""").contains("\"username\":\"alice\"") }
    }

    @Test
    fun noteMenuReplyOpensTheComposerForAReplyToTheNote() {
        val tab = startHomeTab()

        pickFromBobsNoteMenu(tab, "Reply")

        val started = shadowOf(tab.requireActivity()).nextStartedActivity
        assertEquals("com.fennoria.publish_mky.NoteComposeActivity", started.component?.className)
        assertEquals(tab.bobsNoteId, started.getStringExtra("IN_REPLY_TO_STATUS_ID"))
    }

    @Test
    fun noteMenuUserItemOpensTheUsersScreen() {
        val tab = startHomeTab()
        val bob = tab.rows.firstNotNullOf { (it as? MkyNoteListData)?.note?.takeIf { n -> n.id == tab.bobsNoteId }?.user }

        pickFromBobsNoteMenu(tab, "@bob")

        // the main screen again, with bob's user deck (his notes and profile)
        val started = shadowOf(tab.requireActivity()).nextStartedActivity
        assertEquals(FennoRia::class.java.name, started.component?.className)
        assertEquals(bob.id, started.getStringExtra("USER_ID"))
        assertEquals("bob", started.getStringExtra("USER_SCREEN_NAME"))
    }

    @Test
    fun noteMenuOpenInBrowserOpensTheNotesLink() {
        val tab = startHomeTab()

        pickFromBobsNoteMenu(tab, "Open in browser")

        val started = shadowOf(tab.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.endsWith("/notes/${tab.bobsNoteId}"))
    }

    @Test
    fun noteMenuCopyPutsTheNotesTextOnTheClipboard() {
        val tab = startHomeTab()

        pickFromBobsNoteMenu(tab, "Copy")
        pickMenu("Text")

        val clipboard = tab.requireContext().getSystemService(ClipboardManager::class.java)!!
        assertEquals("Which timeline do you read most?", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun sharingANoteSendsItsTextWithItsLinkOnTheNextLine() {
        val tab = startHomeTab()
        val note = tab.rows.firstNotNullOf { (it as? MkyNoteListData)?.note?.takeIf { n -> n.id == tab.bobsNoteId } }

        ShareMkyNoteUseCase(tab).share(note)

        val lines = shadowOf(tab.requireActivity()).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertEquals("Which timeline do you read most?", lines[lines.size - 2])
        assertTrue(lines.last().endsWith("/notes/${tab.bobsNoteId}"))
    }

    @Test
    fun afterARestartTheTabShowsItsStoredNotesWithoutTheServer() {
        val first = startHomeTab()
        val shown = first.texts()
        first.requireActivity().finish()
        ShadowLooper.idleMainLooper()
        FediverseServer.stop()

        val again = startHomeTab()

        assertEquals(shown, again.texts())
    }
}
