/*
 * Each test opens a settings page the way a user does: it starts ConfigActivity, clicks the
 * top-list entry with a given title, and reads back the fragment that replaced the list. The tests
 * then check that a page's dialogs and preferences reach the values that TPConfig, FontSize and
 * TPImageConfig hold. A fresh TPConfig(...).load() after a change shows that the value was stored
 * and not just held in memory. Font size is read through the TPConfig type itself rather than an
 * instance, so resetFontSize restores it after every test.
 */
package com.fennoria.config_impl

import android.app.AlertDialog
import android.widget.Button
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.config_impl.ui.ImageViewerSettingsFragment
import com.fennoria.config_impl.ui.TimelineDisplaySettingsFragment
import com.fennoria.domain.FontSize
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TPImageConfig
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The timeline display page (font size and the other row settings) and the image viewer page,
 * opened from the settings list: what they change is what the timeline rows and the media saver
 * read.
 */
@RunWith(RobolectricTestRunner::class)
class TimelineDisplaySettingsTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    @After
    fun resetFontSize() {
        // Without this reset, a size left at 120% or at the smallest entry would carry into the
        // next test, and its first assertion of 100 would fail.
        TPConfig.fontSizeList.value = TPConfig.fontSizeList.defaultValue
        // save() writes the restored default to the preferences, so a later load() reads 100
        // again.
        TPConfig(MyLogger("[test]")).save()
        // FontSize keeps its own derived text sizes, so it has to be reloaded after the value is
        // reset.
        FontSize.load(TPConfig.fontSizeList.value)
    }

    /**
     * A new ConfigActivity is built on each call, so pages opened by earlier calls have no effect.
     * first() throws if no top-level entry has the title.
     */
    private fun openPage(titleRes: Int): PreferenceFragmentCompat {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val main = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        val screen = main.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == app.getString(titleRes) }.performClick()
        // Clicking the entry only queues the navigation; idling the main looper lets it finish
        // before main_nav_host is read.
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.entry(titleRes: Int): Preference {
        val screen = preferenceScreen
        // Only the direct children of the page's screen are searched, so an entry nested inside a
        // category would not be found.
        return (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == getString(titleRes) }
    }

    @Test
    fun theFontSizeDialogSizesTheTimelineText() {
        TPConfig(MyLogger("[test]")).load()
        // The stored value is reloaded first; with the @After reset it starts at the default of
        // 100.
        assertEquals(100, TPConfig.fontSizeList.value)
        val page = openPage(R.string.config_timeline_display_settings_category)
        assertTrue(page is TimelineDisplaySettingsFragment)
        val fontSize = page.entry(R.string.config_font_size)
        assertEquals("100%", fontSize.summary)

        fontSize.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<Button>(R.id.zoomInButton)!!.performClick()
        // The test expects two zoom-ins from 100% to give 120%, so the offered sizes after 100
        // must be 110 and 120.
        dialog.findViewById<Button>(R.id.zoomInButton)!!.performClick()

        // stored, reloaded and applied to the row text sizes at once
        assertEquals("120%", fontSize.summary)
        TPConfig(MyLogger("[test]")).load()
        assertEquals(120, TPConfig.fontSizeList.value)
        // The list title size scales by the stored percentage: 14 × 1.2 = 16.8.
        assertEquals(14f * 1.2f, FontSize.listTitleSize, 0.001f)
        assertEquals(1.2f, FontSize.composeFontScale, 0.001f)

        // the smallest size stays the smallest
        repeat(FontSize.fontSizeList.size + 1) { dialog.findViewById<Button>(R.id.zoomOutButton)!!.performClick() }
        assertEquals(FontSize.fontSizeList.first(), TPConfig.fontSizeList.value)
        assertEquals("${FontSize.fontSizeList.first()}%", fontSize.summary)
    }

    /**
     * A row setting (checkbox or list) is reloaded into TPConfig by the page itself shortly after
     * the preference has stored it.
     */
    @Test
    fun theRowSettingsReachTheAppAfterTheDelayedReload() {
        TPConfig(MyLogger("[test]")).load()
        // The starting value is recorded so the check works whatever the checkbox was set to
        // before.
        val sourceAppBefore = TPConfig.showSourceApp.value
        val page = openPage(R.string.config_timeline_display_settings_category)

        page.findPreference<CheckBoxPreference>(TPConfig.showSourceApp.prefKey)!!.performClick()
        val photoSize = page.findPreference<ListPreference>(TPConfig.multiPhotoSizePercent.prefKey)!!
        // This runs the page's change listener as a real choice would, without opening the list
        // dialog; true means the listener accepts "30".
        assertTrue(photoSize.callChangeListener("30"))
        photoSize.value = "30"
        // Right after the change, TPConfig still holds the old value, because the page reloads it
        // only after a delay.
        assertEquals(sourceAppBefore, TPConfig.showSourceApp.value)

        // Advancing the main looper by 150 ms runs the delayed reload, after which both the
        // flipped checkbox and 30 (read as an Int) are in TPConfig.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        assertEquals(!sourceAppBefore, TPConfig.showSourceApp.value)
        assertEquals(30, TPConfig.multiPhotoSizePercent.value)
    }

    @Test
    fun theImageViewerPageSetsWhereMediaIsSaved() {
        val page = openPage(R.string.config_image_viewer_settings_category)
        assertTrue(page is ImageViewerSettingsFragment)
        val saveDirectory = page.entry(R.string.config_image_save_directory)
        assertEquals(TPImageConfig.getImageSaveDirectory(app), saveDirectory.summary)

        saveDirectory.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The text of row 1 is taken before the click so it can be compared with what gets stored.
        val picked = dialog.listView.adapter.getItem(1).toString()
        shadowOf(dialog).clickOnItem(1)

        assertTrue(picked.endsWith("/download"))
        assertEquals(picked, TPImageConfig.getImageSaveDirectory(app))
        // The directory has to match through the context-based getter, the held value and the
        // entry's summary alike.
        assertEquals(picked, TPImageConfig.getImageSaveDirectory().value)
        assertEquals(picked, saveDirectory.summary)
    }
}
