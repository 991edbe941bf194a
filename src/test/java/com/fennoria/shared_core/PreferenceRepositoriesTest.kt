/*
 * Round-trips two preference-backed configurations through one preference file. MuteRepository
 * writes the mute lists held in the MuteConfig global into an editor, and load refills them,
 * including the users lookup set. The tap-menu shortcut repository keeps slot arrays under a
 * preference key given at construction. When the stored text is not JSON, it is expected to reset
 * every slot to NONE.
 */
package com.fennoria.shared_core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.shared_core.repository.MuteRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceRepositoriesTest {

    private val pref = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("test", Context.MODE_PRIVATE)

    @Test
    fun muteListsComeBackWithTheUserLookupSet() {
        MuteConfig.words = arrayListOf("spoiler", "#tag")
        MuteConfig.users = arrayListOf("@alice")
        MuteConfig.apps = arrayListOf("SomeBot")
        // save only fills the editor; the commit() after it stores the values before the globals
        // are cleared.
        pref.edit().also { MuteRepository.getInstance().save(it) }.commit()

        // Clearing words, users and usersSet before the load makes the assertions on them prove
        // their values came from the file rather than from memory.
        MuteConfig.words = ArrayList()
        MuteConfig.users = ArrayList()
        MuteConfig.usersSet = HashSet()
        MuteRepository.getInstance().load(pref)

        assertEquals(listOf("spoiler", "#tag"), MuteConfig.words)
        assertEquals(listOf("SomeBot"), MuteConfig.apps)
        // The lookup set is checked rather than the list, because load is expected to rebuild
        // usersSet from the stored users.
        assertTrue(MuteConfig.usersSet.contains("@alice"))
    }

    @Test
    fun tapMenuSlotsComeBackAndBadJsonLeavesThemEmpty() {
        // One instance writes and a second one with the same key reads, so only the preference
        // file is shared between them.
        val saved = TapMenuButtonConfigRepository("TapMenuTest")
        saved.functions[0] = TapMenuShortcutButtonAction.REPLY
        saved.functions[1] = TapMenuShortcutButtonAction.OPEN_BROWSER
        saved.twiccaPluginPackageNames[1] = "com.example.plugin"
        pref.edit().also { saved.saveTapMenuButtonConfig(it) }.commit()

        val loaded = TapMenuButtonConfigRepository("TapMenuTest")
        loaded.loadTapMenuShortcutButtonConfig(pref)
        assertEquals(TapMenuShortcutButtonAction.REPLY, loaded.functions[0])
        assertEquals("com.example.plugin", loaded.twiccaPluginPackageNames[1])
        // Slot 0 got a function but no package name, so it comes back null. Slot 2 was never set
        // and reads NONE.
        assertNull(loaded.twiccaPluginPackageNames[0])
        assertEquals(TapMenuShortcutButtonAction.NONE, loaded.functions[2])

        // Non-JSON text is stored under the same key and loaded into the already filled instance.
        // Slot 0 then drops its earlier REPLY instead of keeping it.
        pref.edit().putString("TapMenuTest", "not json").commit()
        loaded.loadTapMenuShortcutButtonConfig(pref)
        assertEquals(TapMenuShortcutButtonAction.NONE, loaded.functions[0])
    }
}
