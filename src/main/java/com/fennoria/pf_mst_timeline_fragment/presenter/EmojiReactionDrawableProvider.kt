/*
 * Supplies the emoji reaction icon as a Drawable on each call, resized to IconSize.DEFAULT_DIP
 * with the fragment's context.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.graphics.drawable.Drawable

import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.shared_core.util.TPImageUtil

internal class EmojiReactionDrawableProvider(
    private val presenter: ShowMstTootClickMenuPresenter,
) : () -> Drawable {
    override fun invoke(): Drawable {
        // requireContext throws if the fragment is not attached, so invoke this only while the
        // fragment has a context.
        return TPImageUtil.getResizedDrawable(
            this.presenter.fragment.requireContext(),
            TPIcons.emojiReactionDrawableRes,
            IconSize.DEFAULT_DIP,
        )
    }
}
