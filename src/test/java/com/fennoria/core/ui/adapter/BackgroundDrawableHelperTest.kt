/*
 * Checks the per-channel arithmetic behind the gradient bottom colour and the left label colour;
 * results are opaque ARGB ints.
 */
package com.fennoria.core.ui.adapter

import com.fennoria.domain.ColorLabel
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundDrawableHelperTest {

    @Test
    fun theBottomColorShiftsEachChannelWithinRange() {
        // 0x0A0C0D plus 8 on each channel gives 0x121415, and the alpha byte is set to FF.
        assertEquals(0xFF121415.toInt(), BackgroundDrawableHelper.makeBottomGradColor(TPColor.rgb(0x0A0C0D), 8))
        // With +16, blue 0xFA would reach 0x10A, so it stops at 0xFF, while red and green become
        // 0x1A and 0xF0.
        assertEquals(0xFF1AF0FF.toInt(), BackgroundDrawableHelper.makeBottomGradColor(TPColor.rgb(0x0AE0FA), 16))
        // With -16, red 0x0A would go below zero and stays at 0x00, while green and blue drop to
        // 0x10 and 0x20.
        assertEquals(0xFF001020.toInt(), BackgroundDrawableHelper.makeBottomGradColor(TPColor.rgb(0x0A2030), -16))
        assertEquals(0xFF0A0C0D.toInt(), BackgroundDrawableHelper.makeBottomGradColor(TPColor.rgb(0x0A0C0D), TPColor.GRAD_DIFF_NONE))
    }

    @Test
    fun theLeftLabelIsTheUserColorOrTheLiftedBackground() {
        val theme = Theme(bgColor = TPColor.rgb(0x0A0C0D))
        // With no label colour, the background is lifted exactly like the +8 gradient above; a set
        // colour is returned unchanged.
        assertEquals(0xFF121415.toInt(), BackgroundDrawableHelper.resolveLeftColorLabelColor(ColorLabel.LABEL_COLOR_NONE, theme))
        assertEquals(0xFFFF0000.toInt(), BackgroundDrawableHelper.resolveLeftColorLabelColor(TPColor.rgb(0xFF0000), theme))
    }
}
