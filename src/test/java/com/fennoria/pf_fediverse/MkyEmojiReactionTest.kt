/*
 * Tests custom emoji reactions end to end under Robolectric against a local FediverseServer, and
 * checks how the users of a Unicode reaction are listed. setUp opens fresh databases and starts
 * the server on a free port (start(0)). It then registers the account both in Koin's
 * AccountRepository and as the current account. The first test sends the picker's result back into
 * the main activity and polls the server until the reaction exists. The second test creates a
 * reaction directly with misskey4j and reads it back through GetMkyEmojiReactionedByUsersUseCase.
 * tearDown deletes the account and stops the server, so each test starts from a clean state.
 */
package com.fennoria.pf_fediverse

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.custom_emoji_picker.CustomEmojiPickerActivity
import com.fennoria.custom_emoji_picker.R
import com.fennoria.custom_emoji_picker.presenter.CustomEmojiPickerPagerAdapter
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.presenter.ShowMkyEmojiReactionMenuPresenter
import com.fennoria.pf_fediverse.mky_timeline.usecase.GetMkyEmojiReactionedByUsersUseCase
import com.viewpagerindicator.TabPageIndicator
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import misskey4j.api.request.notes.NotesLocalTimelineRequest
import misskey4j.api.request.notes.NotesReactionsRequest
import misskey4j.api.request.reactions.ReactionsCreateRequest
import misskey4j.entity.Note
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
import java.time.Duration

/**
 * A custom emoji reaction as the app makes one: on alice's Misskey home tab the reaction opens the
 * custom emoji picker (ActivityProviderFullImpl's intent, in reaction mode); tapping an emoji of
 * the stand-in's list there returns it, and the tab reacts to bob's note with it on the server.
 */
@RunWith(RobolectricTestRunner::class)
class MkyEmojiReactionTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        // removePrefix drops the scheme, so TPAccount gets a bare host as its instance name.
        val host = FediverseServer.start(0).removePrefix("http://")
        // copy sets the access token that misskey4j clients built for this account send with each
        // request.
        alice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        // Saving it as the current account makes FennoRia, when started below, open with this
        // account's tabs.
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * A getter, so every read of misskey builds a client from the account's stored data.
     */
    private val misskey get() = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, logger)

    /**
     * single throws if no note among the 50 newest local notes starts with "Hello everyone", or if
     * more than one does.
     */
    private fun bobsHello(): Note = misskey.notes().localTimeline(NotesLocalTimelineRequest.builder().limit(50L).build())
        .get().single { it.text?.startsWith("Hello everyone") == true }

    /**
     * Polls for up to 20 s of wall time. Each round advances the main looper's clock by 200 ms so
     * posted and delayed tasks run, then evaluates what. Returns the first non-null result and
     * throws AssertionError if time runs out.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            what()?.let { return it }
            // A short real sleep lets work on background threads progress between rounds.
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The first emoji of an emoji row (a category row's emoji line is hidden). */
    private fun firstShownEmoji(view: View): View? = when {
        // isShown is false if this view or any ancestor is not visible, which skips the hidden
        // emoji line of a category row.
        view.id == R.id.emoji1 && view.isShown -> view
        // Depth-first search in child order, so the first shown emoji1 in layout order wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstShownEmoji(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aCustomEmojiPickedInThePickerReactsToTheNote() {
        // setup() runs the activity through create, start and resume; its tabs then load
        // asynchronously, hence the wait below.
        val main = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        val timeline = waitFor { main.supportFragmentManager.fragments.filterIsInstance<MkyTimelineFragment>().firstOrNull() }
        val note = bobsHello()
        // the reaction goes to a note the tab has loaded (the menu is opened on a row of it)
        waitFor { com.fennoria.domain_fediverse.FediverseDBCache.sMkyNoteCache.get(note.id) }

        ShowMkyEmojiReactionMenuPresenter(timeline).startEmojiReactionPicker(note, note.id)
        // Robolectric records startActivityForResult calls instead of starting them. The recorded
        // intent is reused below to build the picker and to deliver its result.
        val pickerIntent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CustomEmojiPickerActivity::class.java.name, pickerIntent.component?.className)

        // the picker lists the server's custom emojis; its emoji tab is shown first
        val picker = Robolectric.buildActivity(CustomEmojiPickerActivity::class.java, pickerIntent).setup().get()
        val pager = picker.findViewById<ViewPager>(R.id.pager)!!
        // the tab strip above the pages (history, the server's emojis, new ones)
        val tabs = picker.findViewById<TabPageIndicator>(R.id.indicator)!!.getChildAt(0) as ViewGroup
        assertEquals(listOf("History", "Emojis", "New"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        // getFragment(currentItem) is the fragment of the page now shown, which is the emoji tab.
        val emojiTab = (pager.adapter as CustomEmojiPickerPagerAdapter).getFragment(pager.currentItem)!!
        val emoji = waitFor {
            emojiTab.view?.findViewById<RecyclerView>(R.id.list)?.let { list ->
                firstShownEmoji(list)
            }
        }
        emoji.performClick()
        // Running the looper lets the click's posted work finish the picker and set its result.
        shadowOf(Looper.getMainLooper()).idle()

        // in reaction mode one tap returns the emoji
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        val shortcode = result.getStringExtra("selected_emoji")!!
        // The first shown emoji depends on the order of the server's emoji list, so the test
        // accepts any of the three shortcodes.
        assertTrue(shortcode in setOf("blobcat", "blobheart", "party"))

        // receiveResult hands the result to the main activity as onActivityResult would, which
        // starts the reaction request.
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_OK, result)
        val reactions = waitFor {
            misskey.notes().reactions(NotesReactionsRequest.builder().noteId(note.id).build()).get()
                .filter { it.user.username == "alice" }.takeIf { it.isNotEmpty() }
        }
        // The server stores the reaction type in the form ":shortcode@.:", and single() also
        // checks that the account reacted only once.
        assertEquals(":$shortcode@.:", reactions.single().type)
    }

    @Test
    fun theUsersOfAUnicodeReactionAreListedUnderThatEmoji() {
        val note = bobsHello()
        // The reaction is made directly on the server, not through the app.
        misskey.reactions().create(ReactionsCreateRequest.builder().noteId(note.id).reaction("👍").build())

        val reactioned = runBlocking {
            GetMkyEmojiReactionedByUsersUseCase().getEmojiReactionedByUsers(alice.accountIdWIN, note, emptyMap())
        }
        // Only the account's own entries are kept, because other users may also have reacted to
        // the note. The entry's name is the emoji itself.
        assertEquals(listOf("👍"), reactioned.filter { it.account?.userName == "alice" }.map { it.name })
    }
}
