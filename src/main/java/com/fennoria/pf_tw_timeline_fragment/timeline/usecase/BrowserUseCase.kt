/*
 * Opens a status's URL, from getStatusUrl, in an external browser through fennoRiaActivity; a null
 * status or null activity makes it do nothing.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.getStatusUrl
import twitter4j.Status

class BrowserUseCase(private val f: TimelineFragment) {
    fun openStatusByBrowser(originalStatus: Status?) {
        if (originalStatus == null) {
            return
        }
        f.fennoRiaActivity?.openExternalBrowser(originalStatus.getStatusUrl())
    }
}
