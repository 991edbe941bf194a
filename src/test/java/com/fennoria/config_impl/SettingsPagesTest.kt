/*
 * Opens the display, timeline and publish settings pages under Robolectric, changes their
 * preferences and checks what TPConfig, the started intent, the back stack and
 * InitialVisibilityRepository then hold. Pages are reached through open from the main list, or
 * directly with a ConfigMode 2 intent extra that puts PublishSettingsFragment in the nav host.
 * back pops to the main list so the next open can find it. tapRow acts on the latest dialog's list
 * by clicking the first clickable view in a row. The test that adds an account opens fresh
 * databases first and deletes the account in finally.
 */
package com.fennoria.config_impl

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.provider.Settings
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.repository.InitialVisibilityRepository
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.config_impl.ui.PublishSettingsFragment
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The display, timeline and publish pages opened from the settings list: what they change is
 * what the app's settings (TPConfig) read back.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * Clicks the main list entry titled getString(titleRes), idles so the navigation runs, and
     * returns the new page; first throws on no match.
     */
    private fun ConfigActivity.open(titleRes: Int): PreferenceFragmentCompat {
        val main = supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        val screen = main.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == getString(titleRes) }.performClick()
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentById(R.id.main_nav_host) as PreferenceFragmentCompat
    }

    /**
     * Fails if navigate-up was not handled; the idle lets the pop finish before the next open
     * casts to ConfigMainFragment.
     */
    private fun ConfigActivity.back() {
        assertTrue(onSupportNavigateUp())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun thePagesChangeWhatTheAppReads() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // Loads stored settings so the starting values are read before any click.
        TPConfig(MyLogger("[test]")).load()
        // Flags are compared with their negation later, so the test holds whichever way they
        // start.
        val tabIconBefore = TPConfig.showTabIcon.value
        val autoPagerBefore = TPConfig.useAutoPager.value

        // tab behaviour: the tab icons (display page) and the auto pager (timeline page)
        activity.open(R.string.config_display_settings_category)
            .findPreference<SwitchPreferenceCompat>(TPConfig.showTabIcon.prefKey)!!.performClick()
        activity.back()
        activity.open(R.string.config_timeline_settings_category)
            .findPreference<SwitchPreferenceCompat>(TPConfig.useAutoPager.prefKey)!!.performClick()
        activity.back()
        // font size: the post text size (publish page)
        val fontSize = activity.open(R.string.config_post_category)
            .findPreference<ListPreference>(TPConfig.tweetFontSize.prefKey)!!
        // "150" must pass the page's listener; setting value then stores it.
        assertTrue(fontSize.callChangeListener("150"))
        fontSize.value = "150"

        TPConfig(MyLogger("[test]")).load()
        assertEquals(!tabIconBefore, TPConfig.showTabIcon.value)
        assertEquals(!autoPagerBefore, TPConfig.useAutoPager.value)
        // TPConfig reads the stored "150" back as the float 150f.
        assertEquals(150f, TPConfig.tweetFontSize.value)
    }

    /**
     * The publish page (ConfigMode 2 opens it directly): its notification entry opens the
     * system settings of the app's tweet notification channel.
     */
    @Test
    fun thePublishPageOpensTheNotificationChannelSettings() {
        // ConfigMode 2 puts the publish page straight into the nav host.
        val intent = Intent(app, ConfigActivity::class.java).putExtra("ConfigMode", 2)
        val activity = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val page = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as PublishSettingsFragment
        // Flattens the tree depth-first, groups included, so entries inside categories are found
        // as well as top-level ones.
        fun all(group: PreferenceGroup): List<Preference> =
            (0 until group.preferenceCount).map { group.getPreference(it) }.flatMap { if (it is PreferenceGroup) listOf(it) + all(it) else listOf(it) }
        // The entry's title is the notification category name followed by the tweet pane name in
        // parentheses.
        val title = app.getString(R.string.config_notification_category) + "(" + app.getString(R.string.pane_name_tweet) + ")"
        all(page.preferenceScreen).first { it.title == title }.performClick()

        // Robolectric records the started intent instead of opening the system settings.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.action)
        assertEquals("channel_tweet", started.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    /** On a fresh install the post text size shows its listed default, 100%. */
    @Test
    fun thePostTextSizeStartsAtItsListedDefault() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java, Intent(app, ConfigActivity::class.java).putExtra("ConfigMode", 2)).setup().get()
        ShadowLooper.idleMainLooper()
        val page = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as PublishSettingsFragment
        val fontSize = page.findPreference<ListPreference>(TPConfig.tweetFontSize.prefKey)!!
        // The stored value "100" shows as the summary "100%".
        assertEquals("100", fontSize.value)
        assertEquals("100%", fontSize.summary)
    }

    /** A page opened directly (ConfigMode 2) is not put on the back stack again when the screen is recreated. */
    @Test
    fun aDirectlyOpenedPageIsNotStackedAgainOnRecreate() {
        val controller = Robolectric.buildActivity(ConfigActivity::class.java, Intent(app, ConfigActivity::class.java).putExtra("ConfigMode", 2)).setup()
        ShadowLooper.idleMainLooper()
        // Recreating restores the fragment state; the assertion checks the page was not added a
        // second time.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        // One entry means the direct page was stacked only on first creation.
        assertEquals(1, controller.get().supportFragmentManager.backStackEntryCount)
    }

    /**
     * The publish page's "initial visibility per account": a Misskey account picked in the first
     * dialog and "home" in the second is what the compose screens then read for that account.
     */
    @Test
    fun thePublishPageSetsAnAccountsInitialVisibility() {
        // Fresh databases leave alice as the only account listed in the first dialog.
        com.fennoria.db_impl.openFreshDatabases()
        val alice = TPAccount.of("2", "alice", "misskey.example", ServiceType.Misskey).copy(token = "token-alice")
        AccountRepositoryImpl(app).addNewAccount(alice)
        try {
            val activity = Robolectric.buildActivity(ConfigActivity::class.java, Intent(app, ConfigActivity::class.java).putExtra("ConfigMode", 2)).setup().get()
            ShadowLooper.idleMainLooper()
            val page = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as PublishSettingsFragment
            val screen = page.preferenceScreen
            (0 until screen.preferenceCount).map { screen.getPreference(it) }
                .first { it.title == app.getString(R.string.config_initial_visibility_per_account) }.performClick()
            // Row 0 picks alice, the only account.
            tapRow(0)
            // Row 1 picks "home" from the order noted here.
            tapRow(1) // public, home, followers, specified
            // single fails if alice has no saved visibility or more than one.
            val saved = InitialVisibilityRepository.instance.load()!!.single { it.accountIdWIN == alice.accountIdWIN }
            assertEquals("home", saved.initialVisibility)
        } finally {
            // Removes alice even when an assertion fails, so later tests do not see her account.
            AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        }
    }

    private fun tapRow(index: Int) {
        // Idles first so the dialog posted by the previous click is shown before it is read.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Builds the row from the adapter and clicks its first view with a click listener,
        // checking the row before its children depth-first.
        val row = dialog.listView.adapter.getView(index, null, dialog.listView)
        fun clickable(v: View): View? = if (v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }
        clickable(row)!!.performClick()
        ShadowLooper.idleMainLooper()
    }
}
