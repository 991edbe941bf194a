/*
 * Feeds a ViewPager with one fragment per entry in the view model's tabInfoArray, so the tab
 * count, titles and categories all come from that list. Position 0 builds a History fragment,
 * position 1 a Main fragment and any later position a New fragment, each given its tab's category.
 * instantiateItem records the tag the FragmentManager gave each created fragment, and getFragment
 * later uses that tag to find the live fragment. A position not yet instantiated yields null.
 */
package com.fennoria.custom_emoji_picker.presenter

import android.app.Activity
import android.text.SpannableStringBuilder
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fennoria.custom_emoji_picker.CustomEmojiPickerActivityViewModel
import com.fennoria.custom_emoji_picker.CustomEmojiPickerFragment
import com.fennoria.custom_emoji_picker.CustomEmojiPickerFragment.FragmentType
import com.fennoria.domain.TPColor
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.TkUtil
import pagertab.IconTabProvider

class CustomEmojiPickerPagerAdapter(
    private val mFragmentManager: FragmentManager,
    private val viewModel: CustomEmojiPickerActivityViewModel,
    private val mActivity: Activity
) : FragmentPagerAdapterCompat(mFragmentManager), IconTabProvider {

    /**
     * Fragment tags keyed by page position, filled only by instantiateItem.
     */
    private val mFragmentTags = SparseArray<String>()

    override fun getCount(): Int {
        return viewModel.tabInfoArray.size
    }

    override fun getFragment(position: Int): Fragment? {
        val tag = mFragmentTags.get(position) ?: return null
        return mFragmentManager.findFragmentByTag(tag)
    }

    /**
     * Only the first tab returns an icon, taken from its emojiId; every other tab returns 0.
     */
    override fun getIconResId(position: Int): Int {
        return if (position == 0) viewModel.tabInfoArray[position].emojiId else 0
    }

    override fun getItem(position: Int): Fragment {
        val fragmentType = when (position) {
            0 -> FragmentType.History
            1 -> FragmentType.Main
            else -> FragmentType.New
        }
        return CustomEmojiPickerFragment.newInstance(fragmentType, viewModel.tabInfoArray[position].category)
    }

    /**
     * The title is tinted with a white or a black tone depending on dark mode, checked again on
     * each call.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return SpannableStringBuilder().apply {
            val isDarkMode = TkUtil.isDarkModeConfiguration(mActivity)
            appendWith(viewModel.tabInfoArray[position].category)
                .foregroundColor(if (isDarkMode) TPColor.COLOR_WHITE_C0 else TPColor.COLOR_BLACK_20)
        }
    }

    /**
     * Fragment.tag can be null; the null is then stored, and getFragment treats it as a missing
     * entry and returns null.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (fragment is Fragment) {
            val tag = fragment.tag
            mFragmentTags.put(position, tag)
        }
        return fragment
    }
}
