/*
 * Defines a per-pane contract that supplies an icon, a default title, an optional tab key and a
 * database-storability flag.
 */
package com.fennoria.core

import android.content.Context
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

interface PaneInfoProperty {
    /**
     * Unlike the other methods, this one accepts a null PaneInfo but must still return an Icon.
     */
    fun getIconId(pi: PaneInfo?): Icon
    fun getDefaultPageTitle(context: Context, pi: PaneInfo): String
    fun tabKey(pi: PaneInfo): TabKey?
    val isDBStorableType: Boolean
}
