/*
 * Drives the raw JSON store switch end to end. The settings screen is reached by clicks from the
 * config activity, and the CONVERT button with its confirmation runs the conversion. The test then
 * checks the row counts in SQLite and Realm, the saved DBConfig setting, and where later saves
 * land. The repositories are fetched from Koin on every access, so each read goes through whatever
 * the app has registered. setUp and tearDown both put the store type back to SQLite and save it,
 * so a test that leaves Realm selected does not carry it into the next.
 */
package com.fennoria.db_impl.convert

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.R
import com.fennoria.config_impl.ui.AdvancedSettingsFragment
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.db_realm.convert.RawDataStoreConverter
import com.fennoria.db_realm.convert.RawDataStoreTypeSettingsActivity
import com.fennoria.domain.RowType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The raw data store type: chosen from the advanced settings page's screen, which converts the
 * stored raw JSON between the SQLite and Realm stores; the app then keeps tab data in the chosen one.
 */
@RunWith(RobolectricTestRunner::class)
class RawDataStoreTypeTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private val logger = MyLogger("[test]: ")
    /**
     * Getters rather than stored values: each use asks Koin again, passing the logger as the
     * parameter for the two repositories that take one.
     */
    private val koin get() = GlobalContext.get()
    private val rawData: RawDataRepository get() = koin.get { parametersOf(logger) }
    private val database: DatabaseRepository get() = koin.get { parametersOf(logger) }
    private val realm: RealmDatabaseRepository get() = koin.get()

    private val tweet1 = """{"id":1001,"id_str":"1001","text":"first","created_at":"Wed Dec 16 10:00:00 +0000 2026","user":{"id":1,"screen_name":"alice"}}"""
    private val tweet2 = """{"id":1002,"id_str":"1002","text":"second","created_at":"Wed Dec 16 10:05:00 +0000 2026","user":{"id":1,"screen_name":"alice"}}"""
    private val note = """{"id":"9abc","text":"a note"}"""

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        // Starting from SQLite makes the first conversion go to Realm, which the button label
        // check in the test relies on.
        DBConfig.rawDataStoreType = RawDataStoreType.SQLite
        DBConfig.save()
    }

    @After
    fun tearDown() {
        // Runs even after a failed assertion, so the saved setting is reset however the test ends.
        DBConfig.rawDataStoreType = RawDataStoreType.SQLite
        DBConfig.save()
    }

    /** Opens the store type screen from the settings list's advanced page, as a person would. */
    private fun openStoreTypeScreenFromSettings(): RawDataStoreTypeSettingsActivity {
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val main = config.supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        main.preferenceScreen.titled(app.getString(R.string.config_advanced_settings_category)).performClick()
        // The move to the advanced page is posted, so the main looper is idled before the nav
        // host's current fragment is read again.
        ShadowLooper.idleMainLooper()
        val page = config.supportFragmentManager.findFragmentById(R.id.main_nav_host) as PreferenceFragmentCompat
        assertTrue(page is AdvancedSettingsFragment)
        page.preferenceScreen.titled(app.getString(R.string.config_use_raw_data_store_realm)).performClick()
        // The store type preference starts an activity rather than storing a value. Robolectric
        // records that intent, and the screen is built from it so it gets the same extras.
        val started = shadowOf(config).nextStartedActivity
        assertEquals(RawDataStoreTypeSettingsActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(RawDataStoreTypeSettingsActivity::class.java, started).setup().get()
    }

    /**
     * Looks only at direct children, and first throws NoSuchElementException when no title
     * matches, which fails the test.
     */
    private fun androidx.preference.PreferenceGroup.titled(title: String): Preference =
        (0 until preferenceCount).map { getPreference(it) }.first { it.title == title }

    /** Taps CONVERT, confirms, and waits for the conversion to end (the button is then disabled). */
    private fun RawDataStoreTypeSettingsActivity.convert() {
        val button = findViewById<Button>(R.id.convertToAnotherMethodButton)!!
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The conversion does not end inside the click. The loop idles the main looper so results
        // can post back, and stops once the button is disabled or after 10 seconds, whichever
        // comes first.
        val end = System.currentTimeMillis() + 10_000
        while (button.isEnabled && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertFalse("the conversion did not end", button.isEnabled)
    }

    @Test
    fun switchingToRealmAndBackConvertsTheStoredData() {
        // One tweet is saved while SQLite is selected, so the conversion has exactly one row to
        // move.
        rawData.saveStatusJson(1001L, tweet1)

        // SQLite -> Realm
        val screen = openStoreTypeScreenFromSettings()
        assertTrue(screen.findViewById<android.widget.TextView>(R.id.message)!!.text.contains("SQLite"))
        assertEquals("CONVERT to Realm", screen.findViewById<Button>(R.id.convertToAnotherMethodButton)!!.text.toString())
        screen.convert()
        assertEquals(RawDataStoreType.Realm, DBConfig.rawDataStoreType)
        assertTrue(screen.findViewById<android.widget.TextView>(R.id.statisticsInfo)!!.text.contains(app.getString(R.string.conversion_succeeded)))
        assertEquals(1, realm.countRawJson(RowType.INVALID))
        // Both SQLite tables, plain and compressed, must be empty after the move.
        assertEquals(0, database.getSQLiteRawDataCount() + database.getSQLiteCompressedRawDataCount())

        // the app now keeps tweets in Realm; string ids (a Misskey note) stay in SQLite
        rawData.saveStatusJson(1002L, tweet2)
        rawData.saveStatusJson("9abc", note, RowType.MKY_NOTE)
        assertEquals(2, realm.countRawJson(RowType.STATUS))
        // tweet1 comes back unchanged from the converted store, and tweet2, saved after the
        // switch, parses back into a status whose text is read.
        assertEquals(tweet1, rawData.loadStatusJson(1001L))
        assertEquals("second", rawData.loadStatus(1002L)!!.text)
        assertEquals(note, rawData.loadMkyNoteJson("9abc"))

        // Realm -> SQLite
        val back = openStoreTypeScreenFromSettings()
        assertEquals("CONVERT to SQLite", back.findViewById<Button>(R.id.convertToAnotherMethodButton)!!.text.toString())
        back.convert()
        assertEquals(RawDataStoreType.SQLite, DBConfig.rawDataStoreType)
        // After going back, the Realm file size reads "0B". Both tweets, including tweet2, which
        // was saved only after the switch, load again.
        assertEquals("0B", realm.getFileSize())
        assertEquals(tweet1, rawData.loadStatusJson(1001L))
        assertEquals(tweet2, rawData.loadStatusJson(1002L))
    }

    /**
     * A conversion stopped part way (the progress callback says no) fails with the converter's
     * exception and leaves the source store and the setting as they were.
     */
    @Test
    fun anAbortedConversionKeepsTheSource() {
        rawData.saveStatusJson(1001L, tweet1)
        val converter = RawDataStoreConverter(app, logger)
        try {
            // The progress callback returns current < 0, which is false for any non-negative
            // progress, so the conversion is told to stop.
            runBlocking { converter.convertSQLiteToRealmAsync { current, _ -> current < 0 } }
            // Reached only if the conversion returns instead of throwing.
            fail("the aborted conversion ended normally")
        } catch (e: RawDataStoreConverter.RawDataStoreConversionException) {
            assertEquals(app.getString(R.string.conversion_aborted), e.message)
        }
        assertEquals(RawDataStoreType.SQLite, DBConfig.rawDataStoreType)
        assertEquals(tweet1, rawData.loadStatusJson(1001L))
        // The saved tweet is still in SQLite's compressed table, where it was before the attempt.
        assertEquals(1, database.getSQLiteCompressedRawDataCount())
    }
}
