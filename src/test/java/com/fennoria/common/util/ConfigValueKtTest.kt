/*
 * Round-trips an int ConfigValue through SharedPreferences, where it is stored as text. A fresh
 * ConfigValue with default 15 reads back 30 from the saved string.
 */
package com.fennoria.common.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigValueKtTest {

    private val pref = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("test", Context.MODE_PRIVATE)

    @Test
    fun savedIntTextLoadsBackAndUnparsableTextFallsBackToTheDefault() {
        val saved = ConfigValue(15, "interval")
        saved.value = 30
        pref.edit().also { ConfigValueKt.saveIntValueAsString(saved, it) }.commit()
        val loaded = ConfigValue(15, "interval")
        ConfigValueKt.loadIntValueFromStringField(loaded, pref)
        assertEquals(30, loaded.value)

        // Text that is not a number loads as the default 15, not the 30 the object already holds.
        pref.edit().putString("interval", "often").commit()
        ConfigValueKt.loadIntValueFromStringField(loaded, pref)
        assertEquals(15, loaded.value)
    }
}
