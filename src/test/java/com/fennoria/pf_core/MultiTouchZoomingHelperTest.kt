package com.fennoria.pf_core

import android.app.Application
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Pinch zoom on a timeline: the font steps through the offered sizes, the thumbnails by a fixed
 * step within their range.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MultiTouchZoomingHelperTest {

    private val helper = MultiTouchZoomingHelper(MyLogger("[test]"))

    @Test
    fun theFontMovesOneOfferedSizeAndStopsAtTheEnds() {
        helper.zoomingTarget = MultiTouchZoomingTarget.Font
        // spreading the fingers (a negative step) makes the font bigger
        assertEquals(110, helper.calcFontSize(100, -1))
        assertEquals(90, helper.calcFontSize(100, 1))
        assertEquals(140, helper.calcFontSize(140, -1))
        assertEquals(60, helper.calcFontSize(60, 1))
    }

    @Test
    fun thumbnailsStepWithinTheirRangeAndAnUnchangedSizeIsNoUpdate() {
        helper.zoomingTarget = MultiTouchZoomingTarget.MultiThumbnailImage
        assertEquals(50, helper.calcFontSize(49, 1))
        assertEquals(10, helper.calcFontSize(11, -1))

        TPConfig.multiPhotoSizePercent.value = 30
        assertNull(helper.updateSize(30))
        // the multi thumbnail's size is shown doubled
        assertEquals(64, helper.updateSize(32))
        assertEquals(32, TPConfig.multiPhotoSizePercent.value)
    }
}
