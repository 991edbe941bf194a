/*
 * Gives a pager one ImageViewerFragment per image URL and records the tag the FragmentManager
 * assigns each page. getFragment uses that tag to find a live page's fragment by position. Only
 * the current page is resumed, as set by BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
 */
package com.fennoria.imageviewer

import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import jp.quasatro.util.MyLog

class ImageViewerFragmentPagerAdapter(
    private val fragmentManager: FragmentManager,
    private val imageUrls: Array<String>
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragmentTags = SparseArray<String?>()

    override fun getCount(): Int {
        return imageUrls.size
    }

    fun getFragment(i: Int): ImageViewerFragment? {
        // Returns null for a position that has not yet passed through instantiateItem.
        val tag = fragmentTags[i] ?: return null

        return fragmentManager.findFragmentByTag(tag) as ImageViewerFragment?
    }

    override fun getItem(i: Int): Fragment {
        MyLog.dd("[$i] of [${imageUrls.size}]")
        val fragment = ImageViewerFragment()
        // A position past the end of the URL list gets index 0 and no URL.
        if (i >= imageUrls.size) {
            fragment.setFragmentInfo(0, null)
        } else {
            fragment.setFragmentInfo(i, imageUrls[i])
        }
        return fragment
    }

    override fun getPageTitle(i: Int): CharSequence {
        return "[$i]"
    }

    override fun instantiateItem(container: ViewGroup, i: Int): Any {
        val fragment = super.instantiateItem(container, i)
        if (fragment is Fragment) {
            val tag = fragment.tag
            // Tags are recorded here and not in getItem, because the base class reuses a fragment
            // it finds by tag without calling getItem again.
            fragmentTags.put(i, tag)
        }
        return fragment
    }
}
