/*
 * Coil target that shows a loaded banner drawable in the activity's banner view and logs its
 * intrinsic size; the start and error callbacks do nothing.
 */
package com.fennoria.profile_edit_tw

import android.graphics.drawable.Drawable
import coil.target.Target

class BannerImageTarget(
    private val activity: ProfileEditActivity,
    private val bannerUrl: String
) : Target {

    override fun onStart(placeholder: Drawable?) {
    }

    override fun onSuccess(result: Drawable) {
        // Either value is -1 when the drawable has no intrinsic size.
        val width = result.intrinsicWidth
        val height = result.intrinsicHeight
        activity.logger.d("loaded banner image: url[$bannerUrl], actual-size[$width, $height]")
        activity.binding.bannerImageView.setImageDrawable(result)
    }

    override fun onError(error: Drawable?) {
    }

}
