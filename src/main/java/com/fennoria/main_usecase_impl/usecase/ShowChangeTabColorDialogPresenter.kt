/*
 * Builds and shows a dialog for choosing one pane's tab color. Each selectable color becomes a row
 * whose icon is the pane's own icon tinted with that color. Picking a row writes the color into
 * the pane's parameters, and the last row clears it instead. Both paths then call onSuccess so the
 * caller can save or redraw.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.domain.R as AppResourceIds
import com.fennoria.public_resource.R as PublicResourceR

class ShowChangeTabColorDialogPresenter(
    private val context: Context,
) {
    fun show(
        pi: PaneInfo,
        onSuccess: () -> Unit,
    ) {
        val nameWithoutRoundedName = pi.getDefaultPageTitleWithRoundedSubAccount(context)

        val builder = createIconAlertDialogBuilderFromIconProvider(context)

        val sb = SpannableStringBuilder()
        sb.append(context.getString(PublicResourceR.string.change_color))
        sb.append(":")
        sb.append(nameWithoutRoundedName)
        builder.setTitle(sb)

        // The names are read with the same index as TPColor.SELECTABLE_COLORS, so the array must
        // hold at least as many entries or the loop throws.
        val colorNames = context.getResources().getStringArray(AppResourceIds.array.color_names)
        for (i in TPColor.SELECTABLE_COLORS.indices) {
            val icon = MenuIcon(pi.iconId, TPColor.SELECTABLE_COLORS[i])
            val colorName = colorNames[i]
            builder.addMenu(
                icon,
                colorName,
            ) {
                // The lambda captures i from its own iteration, so each row applies its own color
                // rather than the last one in the list.
                val color = TPColor.SELECTABLE_COLORS[i]
                pi.param.color = color
                onSuccess()
            }
        }

        // デフォルトカラー
        builder.addMenu(
            MenuIcon(pi.iconId),
            PublicResourceR.string.default_color,
        ) {
            pi.param.deleteColor()
            onSuccess()
        }

        builder.create().show()
    }
}
