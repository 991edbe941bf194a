package com.fennoria.config_impl

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.DataManagementActivity
import com.fennoria.ExportActivity
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.FontSize
import com.fennoria.shared_core.TPConfig
import com.fennoria.config_api.ConfigProvider
import com.fennoria.config_impl.ui.BackupSettingsFragment
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.config_impl.usecase.ImportPreferencesUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private val prefs get() = PrefUtil.getSharedPreferences(app)!!

    /**
     * ExportActivity writes the settings and returns a content URI of the file; importing that
     * file through the app's ConfigProvider brings back the values changed since.
     */
    @Test
    fun exportsToAContentUriAndImportsItBack() {
        prefs.edit().putString("ThemeName", "Dark").putBoolean("ShowRtConfirmDialog", false)
            .putInt("FontSize", 15).putStringSet("Words", setOf("a", "b")).commit()

        val controller = Robolectric.buildActivity(ExportActivity::class.java).setup()
        val result = shadowOf(controller.get()).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        val uri = Uri.parse(result.getStringExtra("EXPORT_FILE_URL"))
        assertEquals("content", uri.scheme)
        assertEquals("com.fennoria.fileprovider", uri.authority)

        prefs.edit().putString("ThemeName", "Light").putInt("FontSize", 20).putString("Added", "x").commit()

        val file = File(app.getExternalFilesDir(null), uri.lastPathSegment!!.substringAfterLast('/'))
        val configProvider = KoinJavaComponent.get<ConfigProvider>(ConfigProvider::class.java)
        assertTrue(FileInputStream(file).use { configProvider.importPreferencesFrom(app, it) })

        assertEquals("Dark", prefs.getString("ThemeName", null))
        assertEquals(15, prefs.getInt("FontSize", 0))
        assertFalse(prefs.getBoolean("ShowRtConfirmDialog", true))
        assertEquals(setOf("a", "b"), prefs.getStringSet("Words", null))
        // the import replaces the settings: a value added after the export is gone
        assertFalse(prefs.contains("Added"))
    }

    /**
     * A file that is not an exported settings map (or has an unknown type) imports nothing and
     * leaves the settings as they were.
     */
    @Test
    fun aBrokenFileLeavesTheSettings() {
        prefs.edit().putString("ThemeName", "Dark").commit()
        val broken = """<map><string name="ThemeName">Light</string><color name="x" value="1"/></map>"""
        assertFalse(ImportPreferencesUseCase.importPreferences(app, ByteArrayInputStream(broken.toByteArray())))
        assertFalse(ImportPreferencesUseCase.importPreferences(app, ByteArrayInputStream("not xml".toByteArray())))
        assertEquals("Dark", prefs.getString("ThemeName", null))
    }

    /**
     * The settings screen opens on its top list; the backup entry opens the backup page, and up
     * goes back to the list.
     */
    @Test
    fun theSettingsScreenOpensItsPages() {
        val intent = Intent(app, ConfigActivity::class.java)
        val activity = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
        val main = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        val screen = main.preferenceScreen
        val backup = (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == app.getString(R.string.config_backup_settings_category) }

        backup.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) is BackupSettingsFragment)

        assertTrue(activity.onSupportNavigateUp())
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) is ConfigMainFragment)
    }

    /**
     * Data management's "clear cache" entry deletes the app's cached files (the profile caches in
     * the cache folder) and closes the screen; other files there stay.
     */
    @Test
    fun dataManagementClearsTheCache() {
        val cached = File(app.cacheDir, "profile_alice.json").apply {
            writeText("{}")
            setLastModified(System.currentTimeMillis() - 60_000)
        }
        val other = File(app.cacheDir, "notes.bin").apply { writeText("x") }
        val activity = Robolectric.buildActivity(DataManagementActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val row = dialog.listView.adapter.getView(0, null, dialog.listView)
        fun clickable(v: View): View? = if (v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }
        assertEquals(app.getString(R.string.config_clear_cache), (clickable(row) as TextView).text.toString())
        clickable(row)!!.performClick()

        val until = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(activity.isFinishing)
        assertFalse(cached.exists())
        assertTrue(other.exists())
    }

    /**
     * The font size dialog the app opens through ConfigProvider: zoom in takes the next offered
     * size, which the app's settings hold and store, and tells the caller.
     */
    @Test
    fun theFontSizeDialogStepsAndStoresTheSize() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val sizes = FontSize.fontSizeList.toList()
        val before = TPConfig.fontSizeList.value
        var changed = false
        KoinJavaComponent.get<ConfigProvider>(ConfigProvider::class.java).showFontSizeConfigDialog(activity) { changed = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<Button>(R.id.zoomInButton)!!.performClick()

        val expected = sizes[(sizes.indexOf(before).takeIf { it >= 0 } ?: (sizes.size / 2)) + 1]
        assertTrue(changed)
        assertEquals(expected, TPConfig.fontSizeList.value)
        assertEquals(expected, prefs.getInt("FontSize", 0))
    }
}
