/*
 * Checks that the bottom toolbar singleton rebuilds its button slots from a preference file when
 * loaded, and that jump buttons keep a tab target for each account through a save and a load. Each
 * test writes values, calls BottomToolbarConfig.load, and then reads state back from the
 * singleton's properties. The assertions therefore depend on load running after the write has been
 * committed.
 */
package com.fennoria.shared_core

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.EditionType
import com.fennoria.domain.TabId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomToolbarConfigTest {

    private val pref = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("bottom_toolbar_test", Context.MODE_PRIVATE)

    /**
     * Each slot takes its stored function number and color; a number no function has, or none,
     * keeps the slot's default.
     */
    @Test
    fun slotsFollowTheStoredFunctions() {
        // commit() writes synchronously, so the load call below sees these values. Slot 1 gets
        // function number 12 and a color. Slot 2 gets 99, a number that no function has.
        pref.edit()
            .putInt("ToolbarFunctionButton1", 12)
            .putInt("ToolbarColorButton1", 0xff00ff00.toInt())
            .putInt("ToolbarFunctionButton2", 99)
            .commit()

        BottomToolbarConfig.load(pref, EditionType.FullFree)

        val buttons = BottomToolbarConfig.buttons
        // Trace: the stored 12 becomes MESSAGE and keeps its stored color. The stored 99 leaves
        // slot 2 at its default REPLY. Slot 8 had nothing stored and keeps NONE.
        assertEquals(8, buttons.size)
        assertEquals(BottomToolbarFunction.MESSAGE, buttons[0].function)
        assertEquals(0xff00ff00.toInt(), buttons[0].color.value)
        assertEquals(BottomToolbarFunction.REPLY, buttons[1].function)
        assertEquals(BottomToolbarFunction.NONE, buttons[7].function)
    }

    /**
     * A jump button's target tab is kept per account and read back after a save and load.
     */
    @Test
    fun jumpTargetsArePerAccount() {
        // The target is set on the button object and written through that button's own save. It is
        // read back only through the singleton after load has re-read the preferences.
        val button = BottomToolbarConfig.jumpToButton2
        button.setJumpToTabId(AccountId("100"), TabId(7L))
        val editor = pref.edit()
        button.save(editor)
        editor.commit()

        BottomToolbarConfig.load(pref, EditionType.FullFree)

        assertEquals(TabId(7L), BottomToolbarConfig.jumpToButton2.getJumpToTabId(AccountId("100")))
        // Account 200 never got a target and button 1 was never set, so both read null: a target
        // stays with its own account and button.
        assertNull(BottomToolbarConfig.jumpToButton2.getJumpToTabId(AccountId("200")))
        assertNull(BottomToolbarConfig.jumpToButton1.getJumpToTabId(AccountId("100")))
    }
}
