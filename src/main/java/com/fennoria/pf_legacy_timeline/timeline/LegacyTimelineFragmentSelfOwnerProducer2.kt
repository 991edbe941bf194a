package com.fennoria.pf_legacy_timeline.timeline

import androidx.fragment.app.Fragment

// ViewModel の owner として Fragment 自身を返す
class LegacyTimelineFragmentSelfOwnerProducer2(private val fragment:Fragment):
        () -> Fragment {
  /**
   * The Fragment itself is the default owner for its ViewModels.
   */
  override fun invoke() = fragment
}
