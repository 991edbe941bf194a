package com.fennoria.pf_api

import androidx.fragment.app.Fragment
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_api.FragmentProvider

/**
 * Creates the pager page for a pane, chosen by its PaneType.
 */
interface CreateFragmentByPaneTypeUseCase {
    fun create(fragmentProvider: FragmentProvider, paneIndex: Int, paneInfo: PaneInfo): Fragment
}
