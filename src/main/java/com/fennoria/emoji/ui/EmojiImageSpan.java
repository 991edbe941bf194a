/*
 * ImageSpan that draws its drawable lowered to the font descent and then raised by a fraction of
 * the drawable's bottom bound. The drawable is cached through a weak reference and fetched again
 * from getDrawable() once it has been collected.
 */
package com.fennoria.emoji.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class EmojiImageSpan extends ImageSpan {
    /**
     * Fraction of the drawable's bottom bound to lift the image; constructors without a ratio keep
     * 0.1.
     */
    public float mShiftYRatio = 0.1f;

    @SuppressWarnings("WeakerAccess")
    public EmojiImageSpan(Drawable b) {
        super(b);
    }

    public EmojiImageSpan(Drawable b, float shiftYRatio) {
        super(b);
        mShiftYRatio = shiftYRatio;
    }

    @SuppressWarnings("unused")
    public EmojiImageSpan(Drawable b, String source) {
        super(b, source);
    }

    public WeakReference<Drawable> mDrawableRef;

    /**
     * Returns the weakly cached drawable, or calls getDrawable() and re-caches it when the
     * reference is absent or cleared.
     */
    private Drawable getCachedDrawable() {
        Drawable d = null;

        if (mDrawableRef != null) {
            d = mDrawableRef.get();
        }

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<Drawable>(d);
        }

        return d;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Drawable b = getCachedDrawable();
        canvas.save();

        // Example: y=100, bottom=40, descent=10, ratio 0.1 gives 100-40+10-4=66, so a drawable
        // whose bounds start at 0 ends at 106; the int cast truncates fractions.
        int transY = (int) (y - b.getBounds().bottom + paint.getFontMetricsInt().descent
            - b.getBounds().bottom * mShiftYRatio);
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
