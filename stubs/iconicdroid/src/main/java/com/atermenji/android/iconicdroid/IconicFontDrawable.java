// Stand-in for iconic-droid's IconicFontDrawable, written from the app's calls: draws the icon's
// glyph in the icon colour, centred in the bounds less the padding.
package com.atermenji.android.iconicdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.atermenji.android.iconicdroid.icon.Icon;

public class IconicFontDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Icon icon;
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;
    private int iconPadding;

    public IconicFontDrawable(Context context) {
        // The context goes unused and the paint keeps the default bold typeface, whereas
        // iconic-droid's drawable sets the icon's own font typeface in setIcon, so here each icon
        // draws as an ordinary character.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff000000);
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        invalidateSelf();
    }

    public void setIconColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setIntrinsicWidth(int width) {
        intrinsicWidth = width;
    }

    public void setIntrinsicHeight(int height) {
        intrinsicHeight = height;
    }

    public void setIconPadding(int padding) {
        iconPadding = padding;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon == null) {
            return;
        }
        Rect bounds = getBounds();
        int size = Math.min(bounds.width(), bounds.height()) - 2 * iconPadding;
        if (size <= 0) {
            return;
        }
        paint.setTextSize(size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(String.valueOf(icon.getIconUtfValue()), bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
