/*
 * Checks when FennoRia2Detector turns on FeatureSwitch.fennoRia2. The flag only changes when
 * updateFennoRia2Flag recomputes it from TkConfig.debugMode and the TPConfig setting, and
 * fennoRia2Tier stays false. tearDown resets both inputs and recomputes, so the global flags don't
 * carry into other tests.
 */
package com.fennoria.main_usecase_impl

import com.fennoria.shared_core.FeatureSwitch
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkConfig
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The "FennoRia 2" mode runs only in debug mode with its debug setting on; its tier is never on.
 */
@RunWith(RobolectricTestRunner::class)
class FennoRia2DetectorTest {

    @After
    fun tearDown() {
        TkConfig.debugMode = false
        TPConfig.enableDebugFennoRia2Mode.value = false
        FennoRia2Detector.updateFennoRia2Flag()
    }

    @Test
    fun onlyDebugModeWithTheSettingTurnsItOn() {
        TPConfig.enableDebugFennoRia2Mode.value = true
        FennoRia2Detector.updateFennoRia2Flag()
        // With debugMode false, the setting alone leaves the flag off.
        assertFalse(FeatureSwitch.fennoRia2)

        TkConfig.debugMode = true
        FennoRia2Detector.updateFennoRia2Flag()
        assertTrue(FeatureSwitch.fennoRia2)
        assertFalse(FeatureSwitch.fennoRia2Tier)

        TPConfig.enableDebugFennoRia2Mode.value = false
        FennoRia2Detector.updateFennoRia2Flag()
        // Turning the setting off again clears the flag, even with debug mode still on.
        assertFalse(FeatureSwitch.fennoRia2)
    }
}
