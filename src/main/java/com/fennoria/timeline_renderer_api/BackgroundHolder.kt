package com.fennoria.timeline_renderer_api

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

/**
 * Row background drawables of one view holder. Each is created on first use and kept for the
 * later binds of that holder.
 */
class BackgroundHolder {
    var backgroundDrawableNormal: StateListDrawable? = null
    var backgroundDrawableRT: StateListDrawable? = null
    var backgroundDrawableMention: StateListDrawable? = null
    var backgroundDrawableDivider: Drawable? = null
}
