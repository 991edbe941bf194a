/*
 * A span that raises its text by adding a fraction of the font's ascent to the paint's baseline
 * shift. It applies the same shift when measuring and when drawing, so layout and rendering agree.
 */
package com.fennoria.timeline_renderer;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.jetbrains.annotations.NotNull;

public final class SuperscriptSpanAdjuster extends MetricAffectingSpan {
    public final double ratio;

    /**
     * Creates a SuperscriptSpanAdjuster with Superscript transformation
     */
    public SuperscriptSpanAdjuster() {
        ratio = 0.5;    // default Superscript ratio
    }

    /**
     * Creates a SuperscriptSpanAdjuster with the given transformation
     */
    public SuperscriptSpanAdjuster(double ratio) {
        this.ratio = ratio;
    }

    @Override
    public void updateDrawState(@NotNull TextPaint tp) {
        // Ascent is negative, so the shift moves text upward; for example, ascent -20 with ratio
        // 0.5 adds -10, and the int cast truncates toward zero.
        tp.baselineShift += (int) (tp.ascent() * ratio);
    }

    @Override
    public void updateMeasureState(@NotNull TextPaint tp) {
        tp.baselineShift += (int) (tp.ascent() * ratio);
    }
}
