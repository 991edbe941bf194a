/*
 * Pins FragmentPagerAdapter to resume only the current page's fragment, and makes subclasses look
 * up the fragment at a position.
 */
package com.fennoria.custom_emoji_picker.presenter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

abstract class FragmentPagerAdapterCompat(
    mFragmentManager: FragmentManager,
) : FragmentPagerAdapter(mFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    abstract fun getFragment(position: Int): Fragment?

}
