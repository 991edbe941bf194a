package com.fennoria.inline_translation_impl

import com.fennoria.pf_tw.signInOnTwitterStandIn
import com.fennoria.pf_tw.signOutOfTwitterStandIn
import com.fennoria.pf_tw.twitterStandInAccount
import com.fennoria.pf_tw.waitUntil
import android.preference.PreferenceManager
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.core.AppCache
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The tweet menu's "Translate" on the Twitter home tab with the monthly pack and the cloud
 * translation setting off (its default): the on-device (ML Kit) translation, whose models the
 * stand-in "downloads" and whose translation hands the text back.
 */
@RunWith(RobolectricTestRunner::class)
class MLKitTranslationTest {

    private val server = TwitterServer()

    private fun account(id: Long, name: String) = twitterStandInAccount(id, name, "")

    private val alice by lazy { account(1001, "alice") }

    @Before
    fun setUp() {
        AppCache.clearAllCache()
        signInOnTwitterStandIn(server, alice)
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
            .edit().putBoolean("UseAutoPager", false).commit()
    }

    @After
    fun tearDown() {
        signOutOfTwitterStandIn(server, alice)
    }

    /** The home tab of the main screen, with bob's tweets, for alice with the monthly pack. */
    private fun subscribedHomeWith(vararg texts: String): TwTimelineFragment {
        val bob = TwitterInstanceProviderImpl().getTwitterInstance(account(1002, "bob"))
        texts.forEach { bob.updateStatus(it) }
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        // the billing stand-in answers unpaid: the test alone marks the monthly pack as bought
        activity.billingDelegate.javaClass.getDeclaredField("subscribedMonthlyPack")
            .apply { isAccessible = true }.setBoolean(activity.billingDelegate, true)
        val position = (0 until activity.viewModel.tabCount).first { activity.viewModel.paneInfo(it).type == PaneType.TW_HOME_TIMELINE }
        activity.viewModel.setCurrentTab(position)
        ShadowLooper.idleMainLooper()
        val home = activity.mFragmentPagerAdapter!!.getFragment(position) as TwTimelineFragment
        waitUntil { home.viewModel.mStatusList.size >= texts.size }
        return home
    }

    private fun idOf(home: TwTimelineFragment, text: String) =
        home.viewModel.mStatusList.mapNotNull { (it as? StatusListData)?.status }.first { it.text == text }.id

    /** The tweet's row, scrolled into view. */
    private fun rowOf(home: TwTimelineFragment, text: String): View {
        val position = home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.text == text }
        val recyclerView = home.mRecyclerViewPresenter.mRecyclerView
        recyclerView.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.child(idName: String) = findViewById<View>(resources.getIdentifier(idName, "id", context.packageName))!!

    private fun bodyOf(home: TwTimelineFragment, text: String) = rowOf(home, text).child("body_text") as TextView

    /** Taps the tweet's row and picks "Translate" in the menu it opens. */
    private fun translateFromTheMenu(home: TwTimelineFragment, text: String) {
        // the tab drops a tap within a second of the one before (ChatteringChecker, on the clock)
        Thread.sleep(1000)
        rowOf(home, text).child("virtual_row").performClick()
        ShadowLooper.idleMainLooper()
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView).findViewById<TextView>(android.R.id.text1)!! }
            .first { it.text.toString() == "Translate" }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun messageOfTheLatestDialog() = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString()

    private val downloadConfirmMessage get() =
        ApplicationProvider.getApplicationContext<android.content.Context>().getString(com.fennoria.core.R.string.download_translation_ml_data_confirm_message)

    /** Answers OK to the model download confirmation, which must be the dialog shown last. */
    private fun confirmModelDownload() {
        assertEquals(downloadConfirmMessage, messageOfTheLatestDialog())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun translateDownloadsEachLanguagesModelOnceThenShowsTheTranslationInTheRow() {
        val home = subscribedHomeWith("こんにちは、世界", "안녕하세요 여러분")
        val translated = home.viewModel.translatedTextByMLKitMap
        for (text in listOf("こんにちは、世界", "안녕하세요 여러분")) {
            if (text == "こんにちは、世界") {
                translateFromTheMenu(home, text)
            } else {
                // the translate link under the text, tapped: the row's text view hands its URL to the page
                val body = bodyOf(home, text)
                val link = (body.text as Spanned).getSpans(0, body.text.length, URLSpan::class.java).single { InlineTranslationDelegate.isTranslationUrl(it.url) }
                home.onTextViewSingleTapURL(link.url, home.currentPosition(body))
                ShadowLooper.idleMainLooper()
            }
            confirmModelDownload()
            // the stand-in's translation hands the text back; the row shows it under the text, with its provider
            waitUntil { bodyOf(home, text).text.toString().trim() == "$text\n$text\nTranslated by ML Kit" }
        }
        // with the Japanese model on the device, the next translation asks nothing
        translated.remove(idOf(home, "こんにちは、世界"))
        translateFromTheMenu(home, "こんにちは、世界")
        assertNotEquals(downloadConfirmMessage, messageOfTheLatestDialog())
        waitUntil { bodyOf(home, "こんにちは、世界").text.toString().trim() == "こんにちは、世界\nこんにちは、世界\nTranslated by ML Kit" }
    }

    @Test
    fun aLanguageMLKitDoesNotSupportIsToldAndNothingIsTranslated() {
        // the stand-in tells no language for a tweet of digits and signs ("und")
        val home = subscribedHomeWith("12345 !!!")
        translateFromTheMenu(home, "12345 !!!")
        assertEquals("source language is not supported: und", ShadowToast.getTextOfLatestToast())
        assertEquals(null, home.viewModel.translatedTextByMLKitMap[idOf(home, "12345 !!!")])
    }
}
