package com.fennoria.config_impl.ui

import android.content.Intent
import android.util.TypedValue
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.config_impl.R
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemePreference
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The theme page opened from the settings list: the theme chosen there is stored, the page
 * restarts itself under it, and the screens opened next use it.
 */
@RunWith(RobolectricTestRunner::class)
class ThemeConfigTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    /** Spinners report a selection on layout, as on a device (not at once from setSelection). */
    @Before
    fun realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun resetSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun openFromSettings(): ThemeConfigActivity {
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val main = config.supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        val screen = main.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == app.getString(R.string.config_theme) }.performClick()
        val intent = shadowOf(config).nextStartedActivity
        assertEquals(ThemeConfigActivity::class.java.name, intent.component!!.className)
        return start(intent)
    }

    private fun start(intent: Intent): ThemeConfigActivity {
        val activity = Robolectric.buildActivity(ThemeConfigActivity::class.java, intent).setup().get()
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        return activity
    }

    private fun ThemeConfigActivity.spinner(id: Int): Spinner = findViewById<Spinner>(id)!!

    /** Picks an entry as the user does; the spinner reports it on its next layout. */
    private fun ThemeConfigActivity.choose(id: Int, position: Int) {
        val spinner = spinner(id)
        spinner.setSelection(position)
        spinner.measure(0, 0)
        spinner.layout(0, 0, 400, 100)
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    }

    /** The restart the page asks for: the theme page again, marked as a restart. */
    private fun ThemeConfigActivity.restarted(): Intent {
        assertTrue(isFinishing)
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(ThemeConfigActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("RestartForThemeConfig", false))
        return intent
    }

    private fun isLightTheme(activity: android.app.Activity): Boolean {
        val value = TypedValue()
        assertTrue(activity.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true))
        return value.data != 0
    }

    @Test
    fun theThemeChosenOnTheThemePageIsWhatTheNextScreensUse() {
        val page = openFromSettings()
        // the preview shows the sample timeline in the edited theme; setting up chose nothing
        assertEquals(4, page.findViewById<RecyclerView>(R.id.preview_list)!!.adapter!!.itemCount)
        assertNull(shadowOf(page).nextStartedActivity)
        assertEquals(ThemeId.Light.title, page.spinner(R.id.theme_spinner).selectedItem)

        page.choose(R.id.theme_spinner, ThemePreference.PREF_MAIN_THEME_NAMES.indexOf(ThemeId.Dark.themeName))

        assertEquals(ThemeId.Dark.themeName, TPConfig(MyLogger("[test]")).mainThemeName)
        val next = start(page.restarted())
        assertEquals(ThemeId.Dark.title, next.spinner(R.id.theme_spinner).selectedItem)
        assertFalse(isLightTheme(next))
        // the settings opened afterwards take the dark theme too
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        assertEquals(ThemeId.Dark, Theme.currentTheme.id)
        assertFalse(isLightTheme(config))
    }

    /**
     * With the device in dark mode the dark theme setting decides (Dark unless chosen): a dark
     * theme chosen there applies, and the main spinner is off while it overrides; "same as the
     * main theme" hands back to the main theme.
     */
    @Test
    @Config(qualifiers = "night")
    fun inDarkModeTheDarkThemeSettingDecides() {
        val page = openFromSettings()
        assertEquals(ThemeId.Dark.title, page.spinner(R.id.dark_theme_spinner).selectedItem)
        assertFalse(page.spinner(R.id.theme_spinner).isEnabled)
        assertFalse(isLightTheme(page))
        val darkNames = ThemePreference.PREF_DARK_THEME_NAMES
        assertEquals(app.getString(R.string.dark_theme_same_as_light_theme), page.spinner(R.id.dark_theme_spinner).getItemAtPosition(0))

        page.choose(R.id.dark_theme_spinner, darkNames.indexOf(ThemeId.Paris.themeName))
        val paris = start(page.restarted())
        assertEquals(ThemeId.Paris.themeName, TPConfig(MyLogger("[test]")).getCurrentDarkOrMainThemeName(paris))
        assertEquals(ThemeId.Paris.title, paris.spinner(R.id.dark_theme_spinner).selectedItem)
        assertFalse(paris.spinner(R.id.theme_spinner).isEnabled)
        assertFalse(isLightTheme(paris))

        paris.choose(R.id.dark_theme_spinner, 0)
        val same = start(paris.restarted())
        assertEquals(ThemeId.Light.themeName, TPConfig(MyLogger("[test]")).getCurrentDarkOrMainThemeName(same))
        assertTrue(same.spinner(R.id.theme_spinner).isEnabled)
        assertTrue(isLightTheme(same))
    }
}
