/*
 * Acts as a no-argument callback that makes the fragment's name and description text views redraw.
 */
package com.fennoria.pf_tw_profile_fragment

import kotlin.jvm.functions.Function0

// force draw image
internal class ProfileImageGetterRefresh(private val fragment: TwProfileFragment) :
    Function0<Unit> {
    override fun invoke() {
        fragment.binding.nameText.invalidate()
        fragment.binding.descriptionText.invalidate()
    }
}
