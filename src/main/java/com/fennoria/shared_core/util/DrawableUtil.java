/*
 * Sizes drawable resources for inline use beside text, with their bounds already set so they can
 * be drawn or placed in a span without further work. Each of the service icon methods passes its
 * own icon id to loadDrawable, which does all the loading and sizing.
 */
package com.fennoria.shared_core.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.res.ResourcesCompat;

import com.fennoria.shared_core.R;

import jp.quasatro.util.TkUtil;

/**
 * Drawables for text: the height is the given size in sp, the width keeps the image's aspect
 * ratio. A null Resources (no activity yet) gives null.
 */
public final class DrawableUtil {

    private DrawableUtil() {
    }

    public static Drawable loadDrawable(Resources resources, @DrawableRes int drawableId, float sizeSp) {
        if (resources == null) {
            return null;
        }
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableId, null);
        // A null drawable from the loader is passed on to the caller as null.
        if (drawable == null) {
            return null;
        }
        // The sp size becomes pixels through the device's scaled density, and the cast drops any
        // fraction, so 15.7px becomes 15.
        int height = (int) TkUtil.INSTANCE.spToPixel(resources, sizeSp);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Integer math: an image 48x24 at height 36 gets 48*36/24 = 72 wide. A drawable reporting
        // no intrinsic size (zero or negative) is drawn square instead.
        int width = (intrinsicWidth > 0 && intrinsicHeight > 0) ? intrinsicWidth * height / intrinsicHeight : height;
        // Bounds start at the origin, since text layout places the drawable itself.
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    public static Drawable loadTwitterDrawable(Resources resources, float sizeSp) {
        return loadDrawable(resources, R.drawable.service_icon_twitter, sizeSp);
    }

    public static Drawable loadMastodonDrawable(Resources resources, float sizeSp) {
        return loadDrawable(resources, R.drawable.service_icon_mastodon, sizeSp);
    }

    public static Drawable loadMisskeyDrawable(Resources resources, float sizeSp) {
        return loadDrawable(resources, R.drawable.service_icon_misskey, sizeSp);
    }

    public static Drawable loadBlueskyDrawable(Resources resources, float sizeSp) {
        return loadDrawable(resources, R.drawable.service_icon_bluesky, sizeSp);
    }

    public static Drawable loadTaittsuuDrawable(Resources resources, float sizeSp) {
        return loadDrawable(resources, R.drawable.service_icon_taittsuu, sizeSp);
    }
}
