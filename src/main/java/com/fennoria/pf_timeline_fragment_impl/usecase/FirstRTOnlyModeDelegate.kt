/*
 * Keeps the first-RT-only display flag for one timeline: load reads it from shared preferences
 * (default false), and toggle flips it, saves it and fires the view model's reload event.
 */
package com.fennoria.pf_timeline_fragment_impl.usecase

import com.fennoria.common.util.PrefUtil
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl

internal class FirstRTOnlyModeDelegate(private val viewModel: TimelineFragmentViewModelImpl) {
    var mShowFirstRTOnlyMode = false
        private set

    fun loadFirstRTOnlyMode() {
        mShowFirstRTOnlyMode = PrefUtil.getSharedPreferences().getBoolean("ShowFirstRTOnlyMode", false)
    }

    fun toggleFirstRTOnlyMode() {
        mShowFirstRTOnlyMode = !mShowFirstRTOnlyMode
        // 保存
        val pref = PrefUtil.getSharedPreferences()
        val e = pref.edit()
        e.putBoolean("ShowFirstRTOnlyMode", mShowFirstRTOnlyMode)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously,
        // returning nothing.
        e.apply()
        viewModel.reloadEvent.call()
    }
}
