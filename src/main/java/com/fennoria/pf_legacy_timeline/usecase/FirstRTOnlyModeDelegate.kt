package com.fennoria.pf_legacy_timeline.usecase

import com.fennoria.common.util.PrefUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl

/**
 * The "show only the first retweet" mode of the timelines, one setting for all of them.
 */
internal class FirstRTOnlyModeDelegate(private val viewModel: LegacyTimelineFragmentViewModelImpl) {
    var mShowFirstRTOnlyMode = false
        private set

    fun loadFirstRTOnlyMode() {
        // Uses the same key as toggleFirstRTOnlyMode and defaults to off.
        mShowFirstRTOnlyMode = PrefUtil.getSharedPreferences().getBoolean("ShowFirstRTOnlyMode", false)
    }

    fun toggleFirstRTOnlyMode() {
        mShowFirstRTOnlyMode = !mShowFirstRTOnlyMode
        // 保存
        val pref = PrefUtil.getSharedPreferences()
        val e = pref.edit()
        e.putBoolean("ShowFirstRTOnlyMode", mShowFirstRTOnlyMode)
        e.apply()
        // Reloads so the timeline is shown again under the new mode.
        viewModel.reloadEvent.call()
    }
}
