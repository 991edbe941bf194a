/*
 * Deferred action: invoking it makes the captured timeline fragment call doStartInitialDBLoader.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment

internal class StartInitialDbLoader(
    private val fragment: TimelineFragment
) : () -> Unit {
    override fun invoke() {
        fragment.doStartInitialDBLoader()
    }
}
