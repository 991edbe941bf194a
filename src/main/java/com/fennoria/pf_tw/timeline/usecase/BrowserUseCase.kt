/*
 * Opens a status's web URL in an external browser through the fragment's activity. A null status
 * returns at once and opens nothing.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.shared_core.util.getStatusUrl
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import twitter4j.Status

class BrowserUseCase(private val f: LegacyTimelineFragment) {
    fun openStatusByBrowser(status: Status?) {
        if (status == null) return

        // Nothing opens when fennoRiaActivity is null.
        f.fennoRiaActivity?.openExternalBrowser(status.getStatusUrl())
    }

}
