/*
 * Raises text under the span by adding a share of the font ascent to the paint's baseline shift,
 * both when drawing and when measuring, so layout and drawing agree.
 */
package com.fennoria.timeline_renderer_impl;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class SuperscriptSpanAdjuster extends MetricAffectingSpan {
    public final double ratio;

    public SuperscriptSpanAdjuster() {
        // The default lifts text by half the ascent.
        this.ratio = 0.5d;
    }

    public SuperscriptSpanAdjuster(double ratio) {
        this.ratio = ratio;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        int baselineShift = paint.baselineShift;
        // Ascent is negative, so the shift moves text up: ascent -21 with ratio 0.5 gives (int)
        // -10.5 = -10, adding a 10 px lift to any shift already set.
        paint.baselineShift = baselineShift + (int) (paint.ascent() * ratio);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        int baselineShift = paint.baselineShift;
        paint.baselineShift = baselineShift + (int) (paint.ascent() * ratio);
    }
}
