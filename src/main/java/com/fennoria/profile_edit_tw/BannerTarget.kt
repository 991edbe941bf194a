/*
 * Coil target that shows a loaded banner drawable in the profile edit activity's banner view and
 * does nothing on start or error.
 */
package com.fennoria.profile_edit_tw

import android.graphics.drawable.Drawable

import coil.target.Target

class BannerTarget(
    private val activity: TwProfileEditActivity,
    val bannerUrl: String
) : Target {
    override fun onError(error: Drawable?) {
        // nop
    }

    override fun onStart(placeholder: Drawable?) {
        // nop
    }

    override fun onSuccess(result: Drawable) {
        // The size is only logged; Android reports -1 for a drawable that has no intrinsic size.
        val drawableWidth = result.intrinsicWidth
        val drawableHeight = result.intrinsicHeight
        activity.logger.d { "banner loaded: url[$bannerUrl], size[${drawableWidth}x${drawableHeight}]" }
        activity.binding.bannerImageView.setImageDrawable(result)
    }
}
