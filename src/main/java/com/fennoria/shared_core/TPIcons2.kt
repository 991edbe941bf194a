package com.fennoria.shared_core

import android.content.Context
import android.graphics.drawable.Drawable
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.toDrawable

/**
 * Icons drawn with a context: the "local only" mark of Misskey notes (on: kept to the server, off:
 * federated), shown beside a note's visibility and on the compose screen's switch.
 */
object TPIcons2 {
    fun localOnlyOnIcon(context: Context): Drawable =
        IconWithColor(EntypoIcon.HOME, TPColor.ICON_DEFAULT_COLOR).toDrawable(context)

    fun localOnlyOffIcon(context: Context): Drawable =
        IconWithColor(EntypoIcon.GLOBE, TPColor.ICON_DEFAULT_COLOR).toDrawable(context)
}
