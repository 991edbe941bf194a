package com.fennoria.config_impl

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.domain.IconWithColor

object ConfigIcons {
    /**
     * The database actions (vacuum, reset tab data) use the danger color.
     */
    val database: IconWithColor
        get() = IconWithColor(EntypoIcon.DATABASE, ConfigColor.DANGER)
}
