/*
 * Supplies the login fragments and their tab titles to a ViewPager. Only the current page's
 * fragment is resumed. Page order 0 Mastodon, 1 Misskey, 2 Bluesky is shared by getItem and
 * getPageTitle, and the activity's tab-index mapping depends on it.
 */
package com.fennoria.login_fediverse

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.fennoria.login_fediverse.bluesky.BlueskyLoginFragment
import com.fennoria.login_fediverse.mastodon.MastodonLoginFragment
import com.fennoria.login_fediverse.misskey.MisskeyLoginFragment
import com.fennoria.shared_core.util.DrawableUtil
import com.fennoria.shared_core.util.appendWith

class LoginToFediverseSectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        // Must stay in step with the branches below; a count above 3 would reach the throws.
        return 3
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                // Each fragment receives its own page position.
                MastodonLoginFragment.newInstance(position)
            }
            1 -> {
                MisskeyLoginFragment.newInstance(position)
            }
            2 -> {
                BlueskyLoginFragment.newInstance(position)
            }
            else -> throw IllegalStateException("Unexpected position: $position")
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val res = context.resources
        // Each title is built as a single space that carries the platform's drawable, followed by
        // the platform name as text.
        val spb = SpannableStringBuilder()
        when (position) {
            0 -> {
                spb.appendWith(" ").drawable(DrawableUtil.loadMastodonDrawable(res, 20f), 0f)
                spb.append("Mastodon")
            }
            1 -> {
                spb.appendWith(" ").drawable(DrawableUtil.loadMisskeyDrawable(res, 20f), 0f)
                spb.append("Misskey")
            }
            2 -> {
                // Bluesky passes different drawable arguments from the other two and adds an extra
                // leading space before its label.
                spb.appendWith(" ").drawable(DrawableUtil.loadBlueskyDrawable(res, 16f), 0.1f)
                spb.append(" Bluesky")
            }
            else -> throw IllegalStateException("Unexpected position: $position")
        }
        // The builder itself is returned as the CharSequence, so the drawable span stays part of
        // the title.
        return spb
    }
}
