/*
 * Returns a new empty map on each call, so no two callers share one.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import java.util.HashMap

internal object ShowPollsProgressResultInitializer : () -> HashMap<Long, Boolean> {
    override fun invoke(): HashMap<Long, Boolean> = hashMapOf()
}
