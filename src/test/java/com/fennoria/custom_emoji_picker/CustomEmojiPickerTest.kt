/*
 * Drives CustomEmojiPickerActivity under Robolectric against a FediverseServer started for each
 * test. Helpers start the picker from the intent of the Koin-provided ActivityProvider, run the
 * main looper until a condition holds, and collect the shown emoji views of the current page by
 * walking its view tree. tearDown sets the one-tap setting back to true, because the multi-select
 * test changes that shared config value.
 */
package com.fennoria.custom_emoji_picker

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.fennoria.custom_emoji_picker.presenter.CustomEmojiPickerPagerAdapter
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.TPConfig
import com.viewpagerindicator.TabPageIndicator
import fediverse.server.FediverseServer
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
 * The custom emoji picker's rules, started with the app's intent (ActivityProviderFullImpl) for an
 * instance of the fediverse stand-in (custom emojis blobcat and blobheart in "blobs", party in
 * "fun"): what it hands back in one-tap and in multi-select mode, Mastodon's zero-width spaces,
 * the services it refuses, and its tab strip.
 */
@RunWith(RobolectricTestRunner::class)
class CustomEmojiPickerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var instanceName: InstanceName

    @Before
    fun setUp() {
        // Port 0 picks a free port, and cutting the scheme leaves host:port for InstanceName.
        instanceName = InstanceName(FediverseServer.start(0).removePrefix("http://"))
    }

    @After
    fun tearDown() {
        // isCustomEmojiPickerOneTapMode is shared config, so resetting it keeps one test's menu
        // toggle from changing the next test.
        TPConfig.isCustomEmojiPickerOneTapMode.value = true
        FediverseServer.stop()
    }

    private fun startPicker(serviceType: ServiceType): CustomEmojiPickerActivity {
        // The ActivityProvider comes from the Koin context already started, so the test uses the
        // app's own intent.
        val intent = GlobalContext.get().get<ActivityProvider>().createCustomEmojiPickerActivityIntent(app, instanceName, serviceType)
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(CustomEmojiPickerActivity::class.java, intent).setup().get()
    }

    /**
     * Advances the main looper 200 ms at a time and sleeps 20 ms of real time between polls, so
     * background loading can finish. It returns the first non-null value, or fails after 20
     * seconds.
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
     * The ten emoji slots of a row.
     */
    private val emojiIds = listOf(R.id.emoji1, R.id.emoji2, R.id.emoji3, R.id.emoji4, R.id.emoji5, R.id.emoji6, R.id.emoji7, R.id.emoji8, R.id.emoji9, R.id.emoji10)

    /**
     * Walks the view tree depth first, so emojis come back in row and slot order; hidden slots of
     * a short row are skipped.
     */
    private fun shownEmojis(view: View): List<View> = when {
        view.id in emojiIds -> if (view.isShown) listOf(view) else emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownEmojis(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The emojis of the shown page's rows, in order, once the server's list is in. */
    private fun emojiViews(picker: CustomEmojiPickerActivity, count: Int): List<View> {
        val pager = picker.findViewById<ViewPager>(R.id.pager)!!
        // The fragment of the current page; its list may still be empty, so the helper waits until
        // the expected count is shown.
        val page = (pager.adapter as CustomEmojiPickerPagerAdapter).getFragment(pager.currentItem)!!
        return waitFor {
            page.view?.findViewById<RecyclerView>(R.id.list)?.let { list ->
                shownEmojis(list).takeIf { it.size == count }
            }
        }
    }

    private fun tap(view: View) {
        // Idling after the click runs the work the click posted to the main thread before any
        // assertion.
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun multiSelectCollectsTheTappedEmojisAndTheCheckButtonReturnsThem() {
        val picker = startPicker(ServiceType.Misskey)
        // the menu's one-tap switch (on by default) turns to picking several
        shadowOf(picker).clickMenuItem(R.id.one_tap_mode)
        // Three emojis are expected, destructured in the order they are shown.
        val (blobcat, blobheart, party) = emojiViews(picker, 3)

        tap(blobcat)
        tap(blobheart)
        tap(party)
        // In multi-select mode a tap only adds an emoji, so the picker stays open.
        assertEquals(false, picker.isFinishing)
        // the delete button takes back the last one
        tap(picker.findViewById(R.id.deleteImageButton)!!)
        // After one delete, two of the three preview slots remain visible.
        assertEquals(listOf(true, true, false), listOf(R.id.image1, R.id.image2, R.id.image3).map { picker.findViewById<View>(it)!!.visibility == View.VISIBLE })

        tap(picker.findViewById(R.id.checkFab)!!)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        // replace_key joins the picked shortcodes, each in colons, with no spaces, and
        // selected_emoji holds blobcat.
        assertEquals(":blobcat::blobheart:", result.getStringExtra("replace_key"))
        assertEquals("blobcat", result.getStringExtra("selected_emoji"))
    }

    @Test
    fun mastodonEmojisComeBackBetweenZeroWidthSpaces() {
        val picker = startPicker(ServiceType.Mastodon)
        tap(emojiViews(picker, 3).first())

        // one tap (the default) returns at once
        assertTrue(picker.isFinishing)
        // The result has a zero-width space, U+200B, on both sides of the shortcode.
        assertEquals("\u200b:blobcat:\u200b", shadowOf(picker).resultIntent.getStringExtra("replace_key"))
    }

    @Test
    fun twitterHasNoCustomEmojisAndThePickerCloses() {
        val picker = startPicker(ServiceType.Twitter)
        // The picker finishes during setup, without loading an emoji list.
        assertTrue(picker.isFinishing)
    }

    @Test
    fun tappingATabOfTheStripShowsItsPage() {
        val picker = startPicker(ServiceType.Misskey)
        val pager = picker.findViewById<ViewPager>(R.id.pager)!!
        // The indicator's first child holds one view per tab, in page order.
        val tabs = picker.findViewById<TabPageIndicator>(R.id.indicator)!!.getChildAt(0) as ViewGroup
        // the emojis tab is shown first
        assertEquals(1, pager.currentItem)
        assertTrue(tabs.getChildAt(1).isSelected)

        // Tapping tab 0 moves the pager, and the selection moves with it.
        tap(tabs.getChildAt(0))
        assertEquals(0, pager.currentItem)
        assertTrue(tabs.getChildAt(0).isSelected)
        assertEquals(false, tabs.getChildAt(1).isSelected)
    }
}
