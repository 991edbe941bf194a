package com.fennoria

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfraTest {
    @Test
    fun resourcesLoad() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("FennoRia", context.getString(R.string.app_name))
        assertEquals("Done", context.getString(androidx.appcompat.R.string.abc_action_mode_done))
    }
}
