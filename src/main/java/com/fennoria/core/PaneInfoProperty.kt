package com.fennoria.core

import S4.d_2
import android.content.Context
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

interface PaneInfoProperty {
    fun getIconId(paneInfo: PaneInfo): d_2
    fun getDefaultPageTitle(context: Context, paneInfo: PaneInfo): String
    fun tabKey(paneInfo: PaneInfo): TabKey
    /**
     * Takes no PaneInfo, so the answer is the same for every pane.
     */
    fun isDBStorableType(): Boolean
}
