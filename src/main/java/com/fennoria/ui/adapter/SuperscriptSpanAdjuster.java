/*
 * Span that raises text by shifting its baseline by ratio times the font ascent, half by default.
 */
package com.fennoria.ui.adapter;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class SuperscriptSpanAdjuster extends MetricAffectingSpan {
    private final double ratio;

    public SuperscriptSpanAdjuster() {
        this(0.5D);
    }

    public SuperscriptSpanAdjuster(double ratio) {
        this.ratio = ratio;
    }

    public void updateDrawState(TextPaint tp) {
        kotlin.c.b.f.b(tp, "paint");
        // ascent() is negative, so the shift moves text up: ascent -20 with ratio 0.5 adds -10.
        // Measuring applies the same shift, so layout matches drawing.
        tp.baselineShift += (int)((double)tp.ascent() * this.ratio);
    }

    public void updateMeasureState(TextPaint p) {
        kotlin.c.b.f.b(p, "paint");
        p.baselineShift += (int)((double)p.ascent() * this.ratio);
    }
}
